/*
 * Defines the app's Room database: abstract getters expose Room-generated DAOs and stores, and
 * init builds the single instance on a file named room.db. The static block creates seven
 * migrations, each raising the schema by one version, and init registers all of them so an older
 * file upgrades step by step. getInstance and the Rx wrappers hand out whatever instance is
 * stored, which is null until init has run.
 */
package com.drakeet.purewriter;

import android.content.Context;
import android.os.Environment;

import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import io.reactivex.Flowable;
import io.reactivex.Single;

public abstract class Room extends RoomDatabase {

    /**
     * Environment.DIRECTORY_PICTURES is "Pictures", so this is the relative name
     * "Pictures/PureWriter", not an absolute path.
     */
    public static final String PICTURE_DIRECTORY = Environment.DIRECTORY_PICTURES + "/PureWriter";
    private static Room instance;
    private static final Migration MIGRATION_1_2;
    private static final Migration MIGRATION_2_3;
    private static final Migration MIGRATION_3_4;
    private static final Migration MIGRATION_4_5;
    private static final Migration MIGRATION_5_6;
    private static final Migration MIGRATION_6_7;
    private static final Migration MIGRATION_7_8;

    public abstract MessageDao getMessageDao();

    public abstract ArticleDao getArticleDao();

    public abstract HistoryDao getHistoryDao();

    public abstract TagDao getTagDao();

    public abstract SettingDao getSettingDao();

    public abstract FolderDao getFolderDao();

    public abstract CategoryDao getCategoryDao();

    public abstract ShortcutCollector getShortcutCollector();

    public abstract MessageStore getMessageStore();

    public static Room getInstance() {
        return instance;
    }

    /**
     * The instance is captured when this method runs, not at subscription; both wrappers emit that
     * single value and complete.
     */
    public static Flowable<Room> getRoomFlowable() {
        return Flowable.just(instance);
    }

    public static Single<Room> getRoomSingle() {
        return Single.just(instance);
    }

    public static void init(Context context) {
        // The application context keeps no activity alive; allowMainThreadQueries stops Room from
        // throwing on main-thread DAO calls; TRUNCATE uses a rollback journal rather than
        // write-ahead logging. Room chains migrations from the file's stored version, so a
        // version-5 file runs 5→6, then 6→7 and onward.
        instance = androidx.room.Room.databaseBuilder(context.getApplicationContext(),
                Room.class, "room.db").allowMainThreadQueries()
                .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                .addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .addMigrations(MIGRATION_3_4)
                .addMigrations(MIGRATION_4_5)
                .addMigrations(MIGRATION_5_6)
                .addMigrations(MIGRATION_6_7)
                .addMigrations(MIGRATION_7_8).build();
    }

    static {
        MIGRATION_1_2 = new Migration(1, 2) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("CREATE TABLE IF NOT EXISTS TimeMessage (id TEXT NOT NULL, fromUserId TEXT NOT NULL, content BLOB NOT NULL, extra TEXT, createdTime INTEGER NOT NULL, shownState INTEGER NOT NULL, PRIMARY KEY(id))");
            }
        };
        MIGRATION_2_3 = new Migration(2, 3) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // Existing rows get 'Text', since SQLite needs a default when adding a NOT NULL
                // column.
                database.execSQL("ALTER TABLE TimeMessage ADD COLUMN type TEXT NOT NULL DEFAULT \'Text\'");
            }
        };
        MIGRATION_3_4 = new Migration(3, 4) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // Article rows get folder 'Default'; the index must come after the column exists.
                // History's copy is nullable but also defaults to 'Default'.
                database.execSQL("ALTER TABLE Article ADD COLUMN folderId TEXT NOT NULL DEFAULT \'Default\'");
                database.execSQL("CREATE INDEX index_Article_folderId ON Article (folderId)");
                database.execSQL("ALTER TABLE History ADD COLUMN article_folderId TEXT DEFAULT \'Default\'");
                database.execSQL("CREATE TABLE IF NOT EXISTS Folder (id TEXT NOT NULL, name TEXT NOT NULL, rank INTEGER NOT NULL, createdTime INTEGER NOT NULL, deleted INTEGER NOT NULL, deletedTime INTEGER NOT NULL, PRIMARY KEY(id))");
            }
        };
        MIGRATION_4_5 = new Migration(4, 5) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                database.execSQL("ALTER TABLE Folder ADD COLUMN description TEXT");
            }
        };
        MIGRATION_5_6 = new Migration(5, 6) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // Renaming keeps every row and the type column added in 2→3; from version 6 on,
                // the table is only reachable as UserMessage.
                database.execSQL("ALTER TABLE TimeMessage RENAME TO UserMessage");
            }
        };
        MIGRATION_6_7 = new Migration(6, 7) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // The new categoryId columns have no default, so existing articles and history
                // rows get NULL.
                database.execSQL("CREATE TABLE IF NOT EXISTS Category (id TEXT NOT NULL, folderId TEXT NOT NULL, name TEXT NOT NULL, createdTime INTEGER NOT NULL, rank INTEGER NOT NULL, description TEXT, PRIMARY KEY(id))");
                database.execSQL("CREATE INDEX index_Category_folderId ON Category (folderId)");
                database.execSQL("ALTER TABLE Article ADD COLUMN categoryId TEXT");
                database.execSQL("ALTER TABLE History ADD COLUMN article_categoryId TEXT");
            }
        };
        MIGRATION_7_8 = new Migration(7, 8) {
            @Override
            public void migrate(SupportSQLiteDatabase database) {
                // Existing articles all start at rank 0, so they tie on rank.
                database.execSQL("ALTER TABLE Article ADD COLUMN rank INTEGER NOT NULL DEFAULT 0");
                database.execSQL("ALTER TABLE History ADD COLUMN article_rank INTEGER DEFAULT 0");
            }
        };
    }
}
