/*
 * Builds and manages an SQLite database of eight tables on top of the Room library.
 * createOpenHelper wraps a delegate in a RoomOpenHelper, whose callbacks create, drop, open and
 * check the schema, and passes it to the configured helper factory. createInvalidationTracker
 * names the same eight tables so that change observers cover all of them. Each getter lazily
 * creates one DAO implementation around this database object, and concurrent callers receive the
 * same instance. clearAllTables empties every table in one transaction, then checkpoints the
 * write-ahead log and compacts the file; the table lists in every method must stay in step.
 */
package com.drakeet.purewriter;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete subclass of the abstract Room type; the suppressed warnings cover unchecked generic use
 * and deprecated library calls anywhere in the class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class Room_Impl extends Room {

  // Each DAO field below stays null until its getter first runs; volatile makes the instance
  // assigned inside the lock visible to threads that read the field on the unlocked fast path.
  private volatile HistoryDao historyDao;

  private volatile ShortcutCollector shortcutCollector;

  private volatile ArticleDao articleDao;

  private volatile FolderDao folderDao;

  private volatile CategoryDao categoryDao;

  private volatile MessageStore messageStore;

  private volatile MessageDao messageDao;

  private volatile SettingDao settingDao;

  private volatile TagDao tagDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 8. Any change to the tables or to validateMigration needs a version bump, a
    // migration and both hashes updated together, or opening an existing file fails.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Articles are keyed by a text id; folderId is required while categoryId may be NULL, so
        // an article can belong to a folder with no category. Types and nullability here must
        // match the Article checks in validateMigration exactly.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Article` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `extension` TEXT NOT NULL, `updateTime` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `folderId` TEXT NOT NULL, `categoryId` TEXT, `rank` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Non-unique index on folderId for finding the articles of one folder; validateMigration
        // expects it under exactly this name.
        _db.execSQL("CREATE  INDEX `index_Article_folderId` ON `Article` (`folderId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `License` (`id` TEXT NOT NULL, `deviceId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // AUTOINCREMENT makes SQLite assign the id on insert and never reuse the id of a deleted
        // row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Shortcut` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `cursorIndexStart` INTEGER NOT NULL, `cursorIndexEnd` INTEGER NOT NULL, `rank` INTEGER NOT NULL, `deletable` INTEGER NOT NULL)");
        // History repeats all nine Article columns with an article_ prefix, each nullable,
        // including article_id, so a row with no article stores NULL in all of them; only its own
        // id and createTime are required.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `History` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createTime` INTEGER NOT NULL, `article_id` TEXT, `article_title` TEXT, `article_content` TEXT, `article_extension` TEXT, `article_updateTime` INTEGER, `article_createTime` INTEGER, `article_folderId` TEXT, `article_categoryId` TEXT, `article_rank` INTEGER)");
        // Index on article_id for finding the history entries of one article.
        _db.execSQL("CREATE  INDEX `index_History_article_id` ON `History` (`article_id`)");
        // key is the primary key, so there is at most one row per key and a plain insert of an
        // existing key conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Setting` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))");
        // content is the only BLOB column in the schema, and extra is the only column of this
        // table that may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserMessage` (`id` TEXT NOT NULL, `fromUserId` TEXT NOT NULL, `type` TEXT NOT NULL, `content` BLOB NOT NULL, `createdTime` INTEGER NOT NULL, `shownState` INTEGER NOT NULL, `extra` TEXT, PRIMARY KEY(`id`))");
        // deleted and deletedTime are both NOT NULL, so a folder that is not deleted still has to
        // store a deletedTime number.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Folder` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `createdTime` INTEGER NOT NULL, `description` TEXT, `rank` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `deletedTime` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Category needs a folderId, but no foreign key is declared, so SQLite does not remove
        // categories when their Folder row is deleted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Category` (`id` TEXT NOT NULL, `folderId` TEXT NOT NULL, `name` TEXT NOT NULL, `createdTime` INTEGER NOT NULL, `rank` INTEGER NOT NULL, `description` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE  INDEX `index_Category_folderId` ON `Category` (`folderId`)");
        // room_master_table holds the identity hash that is checked on later opens; INSERT OR
        // REPLACE keeps a single row under the same id if this runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ddaae014afc3cd5fbe3c17e600277989\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Article`");
        _db.execSQL("DROP TABLE IF EXISTS `License`");
        _db.execSQL("DROP TABLE IF EXISTS `Shortcut`");
        _db.execSQL("DROP TABLE IF EXISTS `History`");
        _db.execSQL("DROP TABLE IF EXISTS `Setting`");
        _db.execSQL("DROP TABLE IF EXISTS `UserMessage`");
        _db.execSQL("DROP TABLE IF EXISTS `Folder`");
        _db.execSQL("DROP TABLE IF EXISTS `Category`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to each registered callback in list order; the null check skips this
        // when no callback list was set.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned first so that this object refers to the open connection before the
        // invalidation tracker is set up on it and before callbacks run.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsArticle = new HashMap<String, TableInfo.Column>(9);
        // Column arguments are name, declared type, not-null flag and position in the primary key:
        // 1 for the single key column, 0 for the rest. Here id is TEXT, NOT NULL, key position 1,
        // matching PRIMARY KEY(`id`) in the CREATE statement.
        _columnsArticle.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsArticle.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsArticle.put("content", new TableInfo.Column("content", "TEXT", true, 0));
        _columnsArticle.put("extension", new TableInfo.Column("extension", "TEXT", true, 0));
        _columnsArticle.put("updateTime", new TableInfo.Column("updateTime", "INTEGER", true, 0));
        _columnsArticle.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
        _columnsArticle.put("folderId", new TableInfo.Column("folderId", "TEXT", true, 0));
        // false marks categoryId as nullable, as in the CREATE statement; changing only one of the
        // two makes validation fail after every migration.
        _columnsArticle.put("categoryId", new TableInfo.Column("categoryId", "TEXT", false, 0));
        _columnsArticle.put("rank", new TableInfo.Column("rank", "INTEGER", true, 0));
        // No table declares foreign keys, so every foreign key set stays empty; the numbers passed
        // to these collections are only initial capacities.
        final HashSet<TableInfo.ForeignKey> _foreignKeysArticle = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesArticle = new HashSet<TableInfo.Index>(1);
        // Index entries give name, unique flag and column list, and must match the CREATE INDEX
        // statement for Article.
        _indicesArticle.add(new TableInfo.Index("index_Article_folderId", false, Arrays.asList("folderId")));
        final TableInfo _infoArticle = new TableInfo("Article", _columnsArticle, _foreignKeysArticle, _indicesArticle);
        final TableInfo _existingArticle = TableInfo.read(_db, "Article");
        // Equality covers the table's columns, foreign keys and indexes, so a renamed column, a
        // changed type, a flipped NOT NULL or a missing index all end up here.
        if (! _infoArticle.equals(_existingArticle)) {
          // The message prints the expected and found descriptions so the log shows which column
          // or index differs.
          throw new IllegalStateException("Migration didn't properly handle Article(com.drakeet.purewriter.data.Article).\n"
                  + " Expected:\n" + _infoArticle + "\n"
                  + " Found:\n" + _existingArticle);
        }
        final HashMap<String, TableInfo.Column> _columnsLicense = new HashMap<String, TableInfo.Column>(2);
        _columnsLicense.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsLicense.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLicense = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLicense = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLicense = new TableInfo("License", _columnsLicense, _foreignKeysLicense, _indicesLicense);
        final TableInfo _existingLicense = TableInfo.read(_db, "License");
        if (! _infoLicense.equals(_existingLicense)) {
          throw new IllegalStateException("Migration didn't properly handle License(com.drakeet.purewriter.data.License).\n"
                  + " Expected:\n" + _infoLicense + "\n"
                  + " Found:\n" + _existingLicense);
        }
        final HashMap<String, TableInfo.Column> _columnsShortcut = new HashMap<String, TableInfo.Column>(7);
        _columnsShortcut.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsShortcut.put("title", new TableInfo.Column("title", "TEXT", true, 0));
        _columnsShortcut.put("content", new TableInfo.Column("content", "TEXT", true, 0));
        _columnsShortcut.put("cursorIndexStart", new TableInfo.Column("cursorIndexStart", "INTEGER", true, 0));
        _columnsShortcut.put("cursorIndexEnd", new TableInfo.Column("cursorIndexEnd", "INTEGER", true, 0));
        _columnsShortcut.put("rank", new TableInfo.Column("rank", "INTEGER", true, 0));
        _columnsShortcut.put("deletable", new TableInfo.Column("deletable", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShortcut = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShortcut = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShortcut = new TableInfo("Shortcut", _columnsShortcut, _foreignKeysShortcut, _indicesShortcut);
        final TableInfo _existingShortcut = TableInfo.read(_db, "Shortcut");
        if (! _infoShortcut.equals(_existingShortcut)) {
          throw new IllegalStateException("Migration didn't properly handle Shortcut(com.drakeet.purewriter.data.Shortcut).\n"
                  + " Expected:\n" + _infoShortcut + "\n"
                  + " Found:\n" + _existingShortcut);
        }
        final HashMap<String, TableInfo.Column> _columnsHistory = new HashMap<String, TableInfo.Column>(11);
        // Only id and createTime are not-null; every article_ column below is checked as nullable.
        _columnsHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsHistory.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0));
        _columnsHistory.put("article_id", new TableInfo.Column("article_id", "TEXT", false, 0));
        _columnsHistory.put("article_title", new TableInfo.Column("article_title", "TEXT", false, 0));
        _columnsHistory.put("article_content", new TableInfo.Column("article_content", "TEXT", false, 0));
        _columnsHistory.put("article_extension", new TableInfo.Column("article_extension", "TEXT", false, 0));
        _columnsHistory.put("article_updateTime", new TableInfo.Column("article_updateTime", "INTEGER", false, 0));
        _columnsHistory.put("article_createTime", new TableInfo.Column("article_createTime", "INTEGER", false, 0));
        _columnsHistory.put("article_folderId", new TableInfo.Column("article_folderId", "TEXT", false, 0));
        _columnsHistory.put("article_categoryId", new TableInfo.Column("article_categoryId", "TEXT", false, 0));
        _columnsHistory.put("article_rank", new TableInfo.Column("article_rank", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHistory = new HashSet<TableInfo.Index>(1);
        // Must match the History index created in createAllTables, name included.
        _indicesHistory.add(new TableInfo.Index("index_History_article_id", false, Arrays.asList("article_id")));
        final TableInfo _infoHistory = new TableInfo("History", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final TableInfo _existingHistory = TableInfo.read(_db, "History");
        if (! _infoHistory.equals(_existingHistory)) {
          throw new IllegalStateException("Migration didn't properly handle History(com.drakeet.purewriter.data.History).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        final HashMap<String, TableInfo.Column> _columnsSetting = new HashMap<String, TableInfo.Column>(2);
        // key is primary key position 1 and value is required, as in the Setting CREATE statement.
        _columnsSetting.put("key", new TableInfo.Column("key", "TEXT", true, 1));
        _columnsSetting.put("value", new TableInfo.Column("value", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSetting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSetting = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSetting = new TableInfo("Setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
        final TableInfo _existingSetting = TableInfo.read(_db, "Setting");
        if (! _infoSetting.equals(_existingSetting)) {
          throw new IllegalStateException("Migration didn't properly handle Setting(com.drakeet.purewriter.data.Setting).\n"
                  + " Expected:\n" + _infoSetting + "\n"
                  + " Found:\n" + _existingSetting);
        }
        final HashMap<String, TableInfo.Column> _columnsUserMessage = new HashMap<String, TableInfo.Column>(7);
        _columnsUserMessage.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsUserMessage.put("fromUserId", new TableInfo.Column("fromUserId", "TEXT", true, 0));
        _columnsUserMessage.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        // The declared type must be BLOB here; a migration that creates content as TEXT fails this
        // check.
        _columnsUserMessage.put("content", new TableInfo.Column("content", "BLOB", true, 0));
        _columnsUserMessage.put("createdTime", new TableInfo.Column("createdTime", "INTEGER", true, 0));
        _columnsUserMessage.put("shownState", new TableInfo.Column("shownState", "INTEGER", true, 0));
        _columnsUserMessage.put("extra", new TableInfo.Column("extra", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUserMessage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUserMessage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserMessage = new TableInfo("UserMessage", _columnsUserMessage, _foreignKeysUserMessage, _indicesUserMessage);
        final TableInfo _existingUserMessage = TableInfo.read(_db, "UserMessage");
        if (! _infoUserMessage.equals(_existingUserMessage)) {
          throw new IllegalStateException("Migration didn't properly handle UserMessage(com.drakeet.purewriter.messaging.UserMessage).\n"
                  + " Expected:\n" + _infoUserMessage + "\n"
                  + " Found:\n" + _existingUserMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsFolder = new HashMap<String, TableInfo.Column>(7);
        _columnsFolder.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsFolder.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsFolder.put("createdTime", new TableInfo.Column("createdTime", "INTEGER", true, 0));
        _columnsFolder.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsFolder.put("rank", new TableInfo.Column("rank", "INTEGER", true, 0));
        // deleted and deletedTime are both checked as NOT NULL INTEGER columns.
        _columnsFolder.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0));
        _columnsFolder.put("deletedTime", new TableInfo.Column("deletedTime", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFolder = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFolder = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFolder = new TableInfo("Folder", _columnsFolder, _foreignKeysFolder, _indicesFolder);
        final TableInfo _existingFolder = TableInfo.read(_db, "Folder");
        if (! _infoFolder.equals(_existingFolder)) {
          throw new IllegalStateException("Migration didn't properly handle Folder(com.drakeet.purewriter.data.Folder).\n"
                  + " Expected:\n" + _infoFolder + "\n"
                  + " Found:\n" + _existingFolder);
        }
        final HashMap<String, TableInfo.Column> _columnsCategory = new HashMap<String, TableInfo.Column>(6);
        _columnsCategory.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsCategory.put("folderId", new TableInfo.Column("folderId", "TEXT", true, 0));
        _columnsCategory.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsCategory.put("createdTime", new TableInfo.Column("createdTime", "INTEGER", true, 0));
        _columnsCategory.put("rank", new TableInfo.Column("rank", "INTEGER", true, 0));
        _columnsCategory.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCategory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCategory = new HashSet<TableInfo.Index>(1);
        // Must match the Category index on folderId created in createAllTables.
        _indicesCategory.add(new TableInfo.Index("index_Category_folderId", false, Arrays.asList("folderId")));
        final TableInfo _infoCategory = new TableInfo("Category", _columnsCategory, _foreignKeysCategory, _indicesCategory);
        final TableInfo _existingCategory = TableInfo.read(_db, "Category");
        if (! _infoCategory.equals(_existingCategory)) {
          throw new IllegalStateException("Migration didn't properly handle Category(com.drakeet.purewriter.data.Category).\n"
                  + " Expected:\n" + _infoCategory + "\n"
                  + " Found:\n" + _existingCategory);
        }
      }
    }, "ddaae014afc3cd5fbe3c17e600277989", "6a7962e10248246f1d08776603eb9249");
    // Builds the helper configuration from the caller's context and database name, with the
    // RoomOpenHelper as callback; the factory taken from the configuration decides which SQLite
    // helper actually opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Names the eight tables to watch; a table missing here would not notify observers when its
    // rows change.
    return new InvalidationTracker(this, "Article","License","Shortcut","History","Setting","UserMessage","Folder","Category");
  }

  @Override
  public ArticleDao getArticleDao() {
    if (articleDao != null) {
      return articleDao;
    } else {
      synchronized(this) {
        if(articleDao == null) {
          articleDao = new ArticleDao_Impl(this);
        }
        return articleDao;
      }
    }
  }

  @Override
  public HistoryDao getHistoryDao() {
    if (historyDao != null) {
      return historyDao;
    } else {
      synchronized(this) {
        if(historyDao == null) {
          historyDao = new HistoryDao_Impl(this);
        }
        return historyDao;
      }
    }
  }

  @Override
  public ShortcutCollector getShortcutCollector() {
    if (shortcutCollector != null) {
      return shortcutCollector;
    } else {
      synchronized(this) {
        if(shortcutCollector == null) {
          shortcutCollector = new ShortcutCollector_Impl(this);
        }
        return shortcutCollector;
      }
    }
  }

  @Override
  public FolderDao getFolderDao() {
    if (folderDao != null) {
      return folderDao;
    } else {
      synchronized(this) {
        if(folderDao == null) {
          folderDao = new FolderDao_Impl(this);
        }
        return folderDao;
      }
    }
  }

  @Override
  public CategoryDao getCategoryDao() {
    if (categoryDao != null) {
      return categoryDao;
    } else {
      synchronized(this) {
        if(categoryDao == null) {
          categoryDao = new CategoryDao_Impl(this);
        }
        return categoryDao;
      }
    }
  }

  @Override
  public MessageStore getMessageStore() {
    if (messageStore != null) {
      return messageStore;
    } else {
      synchronized(this) {
        if(messageStore == null) {
          messageStore = new MessageStore_Impl(this);
        }
        return messageStore;
      }
    }
  }

  @Override
  public MessageDao getMessageDao() {
    if (messageDao != null) {
      return messageDao;
    } else {
      synchronized(this) {
        if(messageDao == null) {
          messageDao = new MessageDao_Impl(this);
        }
        return messageDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database allows main-thread queries, since
    // the deletes and VACUUM can take a long time.
    super.assertNotMainThread();
    // The writable database is obtained before the transaction starts, so any pending create or
    // migration has already run by then.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Article`");
      _db.execSQL("DELETE FROM `License`");
      _db.execSQL("DELETE FROM `Shortcut`");
      _db.execSQL("DELETE FROM `History`");
      _db.execSQL("DELETE FROM `Setting`");
      _db.execSQL("DELETE FROM `UserMessage`");
      _db.execSQL("DELETE FROM `Folder`");
      _db.execSQL("DELETE FROM `Category`");
      // Without this call, endTransaction in the finally block rolls the deletes back, for example
      // when one DELETE throws.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint writes logged changes back into the main file so that the following
      // VACUUM can shrink it; the cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it runs only when no outer transaction
      // still holds the connection, such as when clearAllTables was called from inside another
      // transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public SettingDao getSettingDao() {
    if (settingDao != null) {
      return settingDao;
    } else {
      synchronized(this) {
        if(settingDao == null) {
          settingDao = new SettingDao_Impl(this);
        }
        return settingDao;
      }
    }
  }

  @Override
  public TagDao getTagDao() {
    if (tagDao != null) {
      return tagDao;
    } else {
      synchronized(this) {
        if(tagDao == null) {
          tagDao = new TagDao_Impl(this);
        }
        return tagDao;
      }
    }
  }
}
