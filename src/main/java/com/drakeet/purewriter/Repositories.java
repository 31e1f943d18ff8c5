/*
 * Room database that hands out one process-wide instance with a DAO per data kind, plus a relative
 * folder name for saved pictures. init must run before getInstance, getSingle or getObservable,
 * because all three read the static field at the moment they are called. init opens the file
 * "room.db" and registers migrations that move the schema one version at a time from 1 to 6. Room
 * chains these steps, so an existing version-3 file runs 3→4, then 4→5, then 5→6.
 */
package com.drakeet.purewriter;

import android.content.Context;
import android.os.Environment;

public abstract class Repositories extends RoomDatabase {

    /**
     * Stays null until init is called; each later init replaces it with a newly built database
     * object.
     */
    private static Repositories instance;

    /**
     * Relative path under the standard pictures directory name, which gives "Pictures/PureWriter".
     */
    public static final String pictureFolderPath = Environment.DIRECTORY_PICTURES + "/PureWriter";


    public abstract ArticleDao articleDao();

    public abstract FolderDao folderDao();

    public abstract HistoryDao historyDao();

    public abstract UserMessageDao userMessageDao();

    public abstract ShortcutDao shortcutDao();

    public abstract LicenseDao licenseDao();

    public abstract UpdateInfoDao updateInfoDao();


    public static Repositories getInstance() {
        return instance;
    }


    public static Single<Repositories> getSingle() {
        // The instance is captured when this method is called, not when the Single is subscribed.
        return Single.just(instance);
    }


    public static Observable<Repositories> getObservable() {
        return Observable.just(instance);
    }


    public static void init(Context context) {
        // Uses the application context so the database never holds on to an Activity.
        // allowMainThreadQueries lets DAO calls run on the UI thread without Room rejecting them.
        instance = Room.databaseBuilder(context.getApplicationContext(), Repositories.class, "room.db")
                        .allowMainThreadQueries()
                        .addMigrations(MIGRATION_1_2)
                        .addMigrations(MIGRATION_2_3)
                        .addMigrations(MIGRATION_3_4)
                        .addMigrations(MIGRATION_4_5)
                        .addMigrations(MIGRATION_5_6)
                        .build();
    }


    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The table is created under the name TimeMessage; the 5→6 step later renames it to
            // UserMessage.
            database.execSQL("CREATE TABLE IF NOT EXISTS TimeMessage ("
                    + "id TEXT NOT NULL, "
                    + "fromUserId TEXT NOT NULL, "
                    + "content BLOB NOT NULL, "
                    + "extra TEXT, "
                    + "createdTime INTEGER NOT NULL, "
                    + "shownState INTEGER NOT NULL, "
                    + "PRIMARY KEY(id)"
                    + ")");
        }
    };

    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // SQLite needs a default when adding a NOT NULL column, so existing rows get the type
            // 'Text'.
            database.execSQL("ALTER TABLE TimeMessage "
                             + "ADD COLUMN type "
                             + "TEXT NOT NULL DEFAULT 'Text'"
                            );
        }
    };

    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing articles are placed in the 'Default' folder, and the index below supports
            // lookups by folder.
            database.execSQL("ALTER TABLE Article "
                             + "ADD COLUMN folderId "
                             + "TEXT NOT NULL DEFAULT 'Default'"
                            );
            database.execSQL("CREATE INDEX index_Article_folderId "
                             + "ON Article (folderId)"
                            );
            database.execSQL("ALTER TABLE History "
                             + "ADD COLUMN article_folderId "
                             + "TEXT DEFAULT 'Default'"
                            );
            database.execSQL("CREATE TABLE IF NOT EXISTS Folder ("
                             + "id TEXT NOT NULL, "
                             + "name TEXT NOT NULL, "
                             + "rank INTEGER NOT NULL, "
                             + "createdTime INTEGER NOT NULL, "
                             + "deleted INTEGER NOT NULL, "
                             + "deletedTime INTEGER NOT NULL, "
                             + "PRIMARY KEY(id)"
                             + ")");
        }
    };

    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE Folder "
                             + "ADD COLUMN description "
                             + "TEXT"
                            );
        }
    };

    private static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The rename keeps all rows and the type column added in 2→3.
            database.execSQL("ALTER TABLE TimeMessage "
                             + "RENAME TO UserMessage"
                            );
        }
    };

}
