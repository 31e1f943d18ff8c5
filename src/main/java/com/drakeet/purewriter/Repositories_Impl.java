/*
 * Sets up the concrete Repositories database: it describes seven tables (Article, License,
 * Shortcut, History, Setting, UserMessage, Folder) and builds one of each DAO on demand.
 * createOpenHelper puts create, drop, open and schema-check steps into an OpenCallback and hands
 * it to the configured helper factory. When the database opens, onOpen stores it in the inherited
 * field and starts change tracking before any registered callbacks run. The same seven table names
 * appear in createAllTables, dropAllTables, validateMigration and createInvalidationTracker, so a
 * schema change has to touch all four. The DAO getters share this object's monitor for their
 * one-time construction.
 */
package com.drakeet.purewriter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Fills in the schema hooks and DAO accessors of Repositories; each instance holds at most one
 * object per DAO type, created on first request.
 */
@SuppressWarnings("unchecked")
public class Repositories_Impl extends Repositories {
  /**
   * Each DAO field starts null and is set once, inside synchronized(this), by its getter; volatile
   * lets the unsynchronized first read in a getter see a fully built object written by another
   * thread.
   */
  private volatile ArticleDao _articleDao;

  private volatile FolderDao _folderDao;

  private volatile HistoryDao _historyDao;

  private volatile UserMessageDao _userMessageDao;

  private volatile ShortcutDao _shortcutDao;

  private volatile LicenseDao _licenseDao;

  private volatile UpdateInfoDao _updateInfoDao;

  /**
   * Builds the helper that opens the database: an OpenCallback carrying the schema steps is
   * attached to a config built from this configuration, and configuration.openHelperFactory
   * creates the helper from it.
   */
  @Override
  protected DbOpenHelper createOpenHelper(DbConfiguration configuration) {
    // The first of the two trailing strings equals the hash that createAllTables writes into
    // room_master_table, so the two copies must stay equal.
    final OpenCallback _openCallback = new OpenCallback(configuration, new OpenCallback.Delegate(6) {
      // Tables use IF NOT EXISTS, so existing tables are left alone; the column types and NOT NULL
      // marks here must agree with the TableSchema.Column entries in validateMigration, or that
      // check throws.
      @Override
      public void createAllTables(SqlDatabase _db) {
        _db.execSql("CREATE TABLE IF NOT EXISTS `Article` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `extension` TEXT NOT NULL, `updateTime` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `folderId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // validateMigration expects exactly this index name on folderId; renaming it or changing
        // its columns makes the Article check fail.
        _db.execSql("CREATE  INDEX `index_Article_folderId` ON `Article` (`folderId`)");
        _db.execSql("CREATE TABLE IF NOT EXISTS `License` (`id` TEXT NOT NULL, `deviceId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Shortcut and History take AUTOINCREMENT integer keys, while the other tables are keyed
        // by TEXT columns with no automatic value.
        _db.execSql("CREATE TABLE IF NOT EXISTS `Shortcut` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `cursorIndexStart` INTEGER NOT NULL, `cursorIndexEnd` INTEGER NOT NULL, `rank` INTEGER NOT NULL, `deletable` INTEGER NOT NULL)");
        // Article fields are copied into article_-prefixed columns, all nullable, so a History row
        // needs only id and createTime.
        _db.execSql("CREATE TABLE IF NOT EXISTS `History` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createTime` INTEGER NOT NULL, `article_id` TEXT, `article_title` TEXT, `article_content` TEXT, `article_extension` TEXT, `article_updateTime` INTEGER, `article_createTime` INTEGER, `article_folderId` TEXT)");
        _db.execSql("CREATE  INDEX `index_History_article_id` ON `History` (`article_id`)");
        _db.execSql("CREATE TABLE IF NOT EXISTS `Setting` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))");
        _db.execSql("CREATE TABLE IF NOT EXISTS `UserMessage` (`id` TEXT NOT NULL, `fromUserId` TEXT NOT NULL, `type` TEXT NOT NULL, `content` BLOB NOT NULL, `createdTime` INTEGER NOT NULL, `shownState` INTEGER NOT NULL, `extra` TEXT, PRIMARY KEY(`id`))");
        _db.execSql("CREATE TABLE IF NOT EXISTS `Folder` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `createdTime` INTEGER NOT NULL, `description` TEXT, `rank` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `deletedTime` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Records the schema identity hash so later opens can detect schema changes.
        _db.execSql("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id 42 makes this a single row, so INSERT OR REPLACE overwrites the stored hash
        // instead of adding a row.
        _db.execSql("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0b633c9c858514af150a77fcf945f1cc\")");
      }

      // Drops the seven data tables; SQLite drops a table's indexes with it, and room_master_table
      // is not dropped here.
      @Override
      public void dropAllTables(SqlDatabase _db) {
        _db.execSql("DROP TABLE IF EXISTS `Article`");
        _db.execSql("DROP TABLE IF EXISTS `License`");
        _db.execSql("DROP TABLE IF EXISTS `Shortcut`");
        _db.execSql("DROP TABLE IF EXISTS `History`");
        _db.execSql("DROP TABLE IF EXISTS `Setting`");
        _db.execSql("DROP TABLE IF EXISTS `UserMessage`");
        _db.execSql("DROP TABLE IF EXISTS `Folder`");
      }

      // Forwards creation to each registered callback in list order; a null callbacks list means
      // none are registered and nothing runs.
      @Override
      protected void onCreate(SqlDatabase _db) {
        if (Repositories_Impl.this.callbacks != null) {
          for (int _i = 0, _size = Repositories_Impl.this.callbacks.size(); _i < _size; _i++) {
            Repositories_Impl.this.callbacks.get(_i).onCreate(_db);
          }
        }
      }

      // The order matters: the database field is assigned first, then tracking is started, and
      // only then do registered callbacks run, so they see both steps done.
      @Override
      public void onOpen(SqlDatabase _db) {
        Repositories_Impl.this.database = _db;
        Repositories_Impl.this.internalInitInvalidationTracker(_db);
        if (Repositories_Impl.this.callbacks != null) {
          for (int _i = 0, _size = Repositories_Impl.this.callbacks.size(); _i < _size; _i++) {
            Repositories_Impl.this.callbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Compares every table on disk with the expected schema and fails on any mismatch.
      @Override
      protected void validateMigration(SqlDatabase _db) {
        // Each table check builds an expected column map sized to its column count, an empty
        // foreign-key set and an index set, reads the real layout with TableSchema.read and
        // compares with equals. The first mismatch throws, so tables after it go unchecked. In
        // each Column the boolean follows the NOT NULL marks in createAllTables and the last
        // number is 1 only for the primary-key column, e.g. Article id is TEXT, true, 1 and title
        // is TEXT, true, 0.
        final HashMap<String, TableSchema.Column> _columnsArticle = new HashMap<String, TableSchema.Column>(7);
        _columnsArticle.put("id", new TableSchema.Column("id", "TEXT", true, 1));
        _columnsArticle.put("title", new TableSchema.Column("title", "TEXT", true, 0));
        _columnsArticle.put("content", new TableSchema.Column("content", "TEXT", true, 0));
        _columnsArticle.put("extension", new TableSchema.Column("extension", "TEXT", true, 0));
        _columnsArticle.put("updateTime", new TableSchema.Column("updateTime", "INTEGER", true, 0));
        _columnsArticle.put("createTime", new TableSchema.Column("createTime", "INTEGER", true, 0));
        _columnsArticle.put("folderId", new TableSchema.Column("folderId", "TEXT", true, 0));
        final HashSet<TableSchema.ForeignKey> _foreignKeysArticle = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesArticle = new HashSet<TableSchema.Index>(1);
        // The index is non-unique and covers folderId only, matching the CREATE INDEX statement.
        _indicesArticle.add(new TableSchema.Index("index_Article_folderId", false, Arrays.asList("folderId")));
        final TableSchema _infoArticle = new TableSchema("Article", _columnsArticle, _foreignKeysArticle, _indicesArticle);
        final TableSchema _existingArticle = TableSchema.read(_db, "Article");
        if (! _infoArticle.equals(_existingArticle)) {
          // The message prints both expected and found layouts so the differing column or index
          // can be read off directly; the exception stops the open.
          throw new IllegalStateException("Migration didn't properly handle Article(com.drakeet.purewriter.type.Article).\n"
                  + " Expected:\n" + _infoArticle + "\n"
                  + " Found:\n" + _existingArticle);
        }
        // License has two NOT NULL TEXT columns with id as the key, and no indexes.
        final HashMap<String, TableSchema.Column> _columnsLicense = new HashMap<String, TableSchema.Column>(2);
        _columnsLicense.put("id", new TableSchema.Column("id", "TEXT", true, 1));
        _columnsLicense.put("deviceId", new TableSchema.Column("deviceId", "TEXT", true, 0));
        final HashSet<TableSchema.ForeignKey> _foreignKeysLicense = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesLicense = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoLicense = new TableSchema("License", _columnsLicense, _foreignKeysLicense, _indicesLicense);
        final TableSchema _existingLicense = TableSchema.read(_db, "License");
        if (! _infoLicense.equals(_existingLicense)) {
          throw new IllegalStateException("Migration didn't properly handle License(com.drakeet.purewriter.type.License).\n"
                  + " Expected:\n" + _infoLicense + "\n"
                  + " Found:\n" + _existingLicense);
        }
        // Shortcut expects its AUTOINCREMENT id as INTEGER key 1 and six NOT NULL columns, with no
        // indexes.
        final HashMap<String, TableSchema.Column> _columnsShortcut = new HashMap<String, TableSchema.Column>(7);
        _columnsShortcut.put("id", new TableSchema.Column("id", "INTEGER", true, 1));
        _columnsShortcut.put("title", new TableSchema.Column("title", "TEXT", true, 0));
        _columnsShortcut.put("content", new TableSchema.Column("content", "TEXT", true, 0));
        _columnsShortcut.put("cursorIndexStart", new TableSchema.Column("cursorIndexStart", "INTEGER", true, 0));
        _columnsShortcut.put("cursorIndexEnd", new TableSchema.Column("cursorIndexEnd", "INTEGER", true, 0));
        _columnsShortcut.put("rank", new TableSchema.Column("rank", "INTEGER", true, 0));
        _columnsShortcut.put("deletable", new TableSchema.Column("deletable", "INTEGER", true, 0));
        final HashSet<TableSchema.ForeignKey> _foreignKeysShortcut = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesShortcut = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoShortcut = new TableSchema("Shortcut", _columnsShortcut, _foreignKeysShortcut, _indicesShortcut);
        final TableSchema _existingShortcut = TableSchema.read(_db, "Shortcut");
        if (! _infoShortcut.equals(_existingShortcut)) {
          throw new IllegalStateException("Migration didn't properly handle Shortcut(com.drakeet.purewriter.type.Shortcut).\n"
                  + " Expected:\n" + _infoShortcut + "\n"
                  + " Found:\n" + _existingShortcut);
        }
        // The seven article_ columns are marked false, matching their lack of NOT NULL, while id
        // and createTime are true.
        final HashMap<String, TableSchema.Column> _columnsHistory = new HashMap<String, TableSchema.Column>(9);
        _columnsHistory.put("id", new TableSchema.Column("id", "INTEGER", true, 1));
        _columnsHistory.put("createTime", new TableSchema.Column("createTime", "INTEGER", true, 0));
        _columnsHistory.put("article_id", new TableSchema.Column("article_id", "TEXT", false, 0));
        _columnsHistory.put("article_title", new TableSchema.Column("article_title", "TEXT", false, 0));
        _columnsHistory.put("article_content", new TableSchema.Column("article_content", "TEXT", false, 0));
        _columnsHistory.put("article_extension", new TableSchema.Column("article_extension", "TEXT", false, 0));
        _columnsHistory.put("article_updateTime", new TableSchema.Column("article_updateTime", "INTEGER", false, 0));
        _columnsHistory.put("article_createTime", new TableSchema.Column("article_createTime", "INTEGER", false, 0));
        _columnsHistory.put("article_folderId", new TableSchema.Column("article_folderId", "TEXT", false, 0));
        final HashSet<TableSchema.ForeignKey> _foreignKeysHistory = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesHistory = new HashSet<TableSchema.Index>(1);
        // Matches index_History_article_id from createAllTables; as with Article, the index is
        // non-unique and on one column.
        _indicesHistory.add(new TableSchema.Index("index_History_article_id", false, Arrays.asList("article_id")));
        final TableSchema _infoHistory = new TableSchema("History", _columnsHistory, _foreignKeysHistory, _indicesHistory);
        final TableSchema _existingHistory = TableSchema.read(_db, "History");
        if (! _infoHistory.equals(_existingHistory)) {
          throw new IllegalStateException("Migration didn't properly handle History(com.drakeet.purewriter.type.History).\n"
                  + " Expected:\n" + _infoHistory + "\n"
                  + " Found:\n" + _existingHistory);
        }
        // Setting is keyed by its key column; both columns are NOT NULL TEXT.
        final HashMap<String, TableSchema.Column> _columnsSetting = new HashMap<String, TableSchema.Column>(2);
        _columnsSetting.put("key", new TableSchema.Column("key", "TEXT", true, 1));
        _columnsSetting.put("value", new TableSchema.Column("value", "TEXT", true, 0));
        final HashSet<TableSchema.ForeignKey> _foreignKeysSetting = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesSetting = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoSetting = new TableSchema("Setting", _columnsSetting, _foreignKeysSetting, _indicesSetting);
        final TableSchema _existingSetting = TableSchema.read(_db, "Setting");
        if (! _infoSetting.equals(_existingSetting)) {
          throw new IllegalStateException("Migration didn't properly handle Setting(com.drakeet.purewriter.type.Setting).\n"
                  + " Expected:\n" + _infoSetting + "\n"
                  + " Found:\n" + _existingSetting);
        }
        final HashMap<String, TableSchema.Column> _columnsUserMessage = new HashMap<String, TableSchema.Column>(7);
        _columnsUserMessage.put("id", new TableSchema.Column("id", "TEXT", true, 1));
        _columnsUserMessage.put("fromUserId", new TableSchema.Column("fromUserId", "TEXT", true, 0));
        _columnsUserMessage.put("type", new TableSchema.Column("type", "TEXT", true, 0));
        // content is declared BLOB here and in createAllTables, the only BLOB column in the
        // schema.
        _columnsUserMessage.put("content", new TableSchema.Column("content", "BLOB", true, 0));
        _columnsUserMessage.put("createdTime", new TableSchema.Column("createdTime", "INTEGER", true, 0));
        _columnsUserMessage.put("shownState", new TableSchema.Column("shownState", "INTEGER", true, 0));
        // extra is the only nullable UserMessage column.
        _columnsUserMessage.put("extra", new TableSchema.Column("extra", "TEXT", false, 0));
        final HashSet<TableSchema.ForeignKey> _foreignKeysUserMessage = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesUserMessage = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoUserMessage = new TableSchema("UserMessage", _columnsUserMessage, _foreignKeysUserMessage, _indicesUserMessage);
        final TableSchema _existingUserMessage = TableSchema.read(_db, "UserMessage");
        if (! _infoUserMessage.equals(_existingUserMessage)) {
          throw new IllegalStateException("Migration didn't properly handle UserMessage(com.drakeet.purewriter.messaging.UserMessage).\n"
                  + " Expected:\n" + _infoUserMessage + "\n"
                  + " Found:\n" + _existingUserMessage);
        }
        final HashMap<String, TableSchema.Column> _columnsFolder = new HashMap<String, TableSchema.Column>(7);
        _columnsFolder.put("id", new TableSchema.Column("id", "TEXT", true, 1));
        _columnsFolder.put("name", new TableSchema.Column("name", "TEXT", true, 0));
        _columnsFolder.put("createdTime", new TableSchema.Column("createdTime", "INTEGER", true, 0));
        // description is the only nullable Folder column; deleted and deletedTime are required
        // integers.
        _columnsFolder.put("description", new TableSchema.Column("description", "TEXT", false, 0));
        _columnsFolder.put("rank", new TableSchema.Column("rank", "INTEGER", true, 0));
        _columnsFolder.put("deleted", new TableSchema.Column("deleted", "INTEGER", true, 0));
        _columnsFolder.put("deletedTime", new TableSchema.Column("deletedTime", "INTEGER", true, 0));
        final HashSet<TableSchema.ForeignKey> _foreignKeysFolder = new HashSet<TableSchema.ForeignKey>(0);
        final HashSet<TableSchema.Index> _indicesFolder = new HashSet<TableSchema.Index>(0);
        final TableSchema _infoFolder = new TableSchema("Folder", _columnsFolder, _foreignKeysFolder, _indicesFolder);
        final TableSchema _existingFolder = TableSchema.read(_db, "Folder");
        if (! _infoFolder.equals(_existingFolder)) {
          throw new IllegalStateException("Migration didn't properly handle Folder(com.drakeet.purewriter.type.Folder).\n"
                  + " Expected:\n" + _infoFolder + "\n"
                  + " Found:\n" + _existingFolder);
        }
      }
    }, "0b633c9c858514af150a77fcf945f1cc", "5707f8b4b89648226b8bd7749ee27bba");
    // Only the context, the name and the callback from configuration go into this config.
    final DbOpenHelper.Config _sqliteConfig = DbOpenHelper.Config.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final DbOpenHelper _db = configuration.openHelperFactory.create(_sqliteConfig);
    return _db;
  }

  @Override
  protected TableChangeTracker createInvalidationTracker() {
    // Lists the tables whose changes are tracked; a newly added table must be named here too.
    return new TableChangeTracker(this, "Article","License","Shortcut","History","Setting","UserMessage","Folder");
  }

  /**
   * Double-checked locking: the fast path returns an already built DAO without locking; otherwise
   * the null test is repeated under the lock so two racing threads still build only one
   * UpdateInfoDao_Impl.
   */
  @Override
  public UpdateInfoDao updateInfoDao() {
    if (_updateInfoDao != null) {
      return _updateInfoDao;
    } else {
      synchronized(this) {
        if(_updateInfoDao == null) {
          _updateInfoDao = new UpdateInfoDao_Impl(this);
        }
        return _updateInfoDao;
      }
    }
  }

  /**
   * Same lazy, once-only construction as updateInfoDao, sharing the same monitor.
   */
  @Override
  public LicenseDao licenseDao() {
    if (_licenseDao != null) {
      return _licenseDao;
    } else {
      synchronized(this) {
        if(_licenseDao == null) {
          _licenseDao = new LicenseDao_Impl(this);
        }
        return _licenseDao;
      }
    }
  }

  /**
   * Builds ShortcutDao_Impl at most once per instance, under the shared lock.
   */
  @Override
  public ShortcutDao shortcutDao() {
    if (_shortcutDao != null) {
      return _shortcutDao;
    } else {
      synchronized(this) {
        if(_shortcutDao == null) {
          _shortcutDao = new ShortcutDao_Impl(this);
        }
        return _shortcutDao;
      }
    }
  }

  /**
   * Builds UserMessageDao_Impl at most once per instance, under the shared lock.
   */
  @Override
  public UserMessageDao userMessageDao() {
    if (_userMessageDao != null) {
      return _userMessageDao;
    } else {
      synchronized(this) {
        if(_userMessageDao == null) {
          _userMessageDao = new UserMessageDao_Impl(this);
        }
        return _userMessageDao;
      }
    }
  }

  /**
   * Builds HistoryDao_Impl at most once per instance, under the shared lock.
   */
  @Override
  public HistoryDao historyDao() {
    if (_historyDao != null) {
      return _historyDao;
    } else {
      synchronized(this) {
        if(_historyDao == null) {
          _historyDao = new HistoryDao_Impl(this);
        }
        return _historyDao;
      }
    }
  }

  /**
   * Builds FolderDao_Impl at most once per instance, under the shared lock.
   */
  @Override
  public FolderDao folderDao() {
    if (_folderDao != null) {
      return _folderDao;
    } else {
      synchronized(this) {
        if(_folderDao == null) {
          _folderDao = new FolderDao_Impl(this);
        }
        return _folderDao;
      }
    }
  }

  /**
   * Builds ArticleDao_Impl at most once per instance; all seven getters lock on this object, so
   * their first calls are serialized against one another.
   */
  @Override
  public ArticleDao articleDao() {
    if (_articleDao != null) {
      return _articleDao;
    } else {
      synchronized(this) {
        if(_articleDao == null) {
          _articleDao = new ArticleDao_Impl(this);
        }
        return _articleDao;
      }
    }
  }
}
