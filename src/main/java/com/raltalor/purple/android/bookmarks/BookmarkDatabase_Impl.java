/*
 * Concrete Room database that creates, validates and clears the single bookmarks table and lazily
 * hands out one BookmarkDao_Impl. Room calls createOpenHelper, whose RoomOpenHelper delegate runs
 * createAllTables on a fresh file, onValidateSchema to compare the on-disk table with the expected
 * 20 columns, and onOpen to bind the live database and start invalidation tracking. Callbacks
 * registered in mCallbacks are passed on at create, open and destructive migration. The identity
 * hash written into room_master_table must match the one given to RoomOpenHelper, or Room refuses
 * to open the file.
 */
package com.raltalor.purple.android.bookmarks;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class BookmarkDatabase_Impl extends BookmarkDatabase {
    /**
     * Volatile so the unlocked fast-path read in bookmarkDao sees a fully built DAO published by
     * another thread.
     */
    private volatile BookmarkDao daoInstance;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only the bookmarks table is tracked; the two empty maps mean there are no shadow tables
        // and no views.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "bookmarks");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // The delegate carries schema version 31; the two hash strings passed after it are the
        // identity hash and the legacy hash that Room checks against room_master_table.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(new RoomOpenHelper(config, new RoomOpenHelper.Delegate(31) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // CREATE IF NOT EXISTS makes the call harmless on an existing file; id is the text
                // primary key, and issue_type, legacy, sharingEnabled and customData are the only
                // other NOT NULL columns.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` TEXT NOT NULL, `issue_id` TEXT, `content_name` TEXT, `issue_type` TEXT NOT NULL, `section` TEXT, `title` TEXT, `page` INTEGER, `page_label` TEXT, `note` TEXT, `thumbnail_path` TEXT, `presenter` TEXT, `state` BLOB, `created` INTEGER, `legacy` INTEGER NOT NULL, `pageId` TEXT, `pageAlias` TEXT, `sharingEnabled` INTEGER NOT NULL, `sharingText` TEXT, `sharingUrl` TEXT, `customData` TEXT NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on a fixed key keeps exactly one identity row, even if this
                // runs again.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1e5d9f55685b61cb7f4bd4f320025174')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Runs on destructive migration: the table is dropped first, then each registered
                // callback gets onDestructiveMigration with the same handle.
                _db.execSQL("DROP TABLE IF EXISTS `bookmarks`");
                if (BookmarkDatabase_Impl.this.mCallbacks != null) {
                    int _size = BookmarkDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) BookmarkDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (BookmarkDatabase_Impl.this.mCallbacks != null) {
                    int _size = BookmarkDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) BookmarkDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Binds the opened handle first, then sets up invalidation tracking on it, so
                // callbacks see a fully initialised database.
                BookmarkDatabase_Impl.this.mDatabase = _db;
                BookmarkDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (BookmarkDatabase_Impl.this.mCallbacks != null) {
                    int _size = BookmarkDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) BookmarkDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Drops any FTS sync triggers before a migration runs.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Expected columns mirror createAllTables in names, types and NOT NULL flags; only
                // id has primary key position 1, all others 0.
                HashMap<String, TableInfo.Column> _columnsbookmarks = new HashMap<>(20);
                _columnsbookmarks.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                _columnsbookmarks.put("issue_id", new TableInfo.Column("issue_id", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("content_name", new TableInfo.Column("content_name", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("issue_type", new TableInfo.Column("issue_type", "TEXT", true, 0, null, 1));
                _columnsbookmarks.put("section", new TableInfo.Column("section", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("page", new TableInfo.Column("page", "INTEGER", false, 0, null, 1));
                _columnsbookmarks.put("page_label", new TableInfo.Column("page_label", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("thumbnail_path", new TableInfo.Column("thumbnail_path", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("presenter", new TableInfo.Column("presenter", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("state", new TableInfo.Column("state", "BLOB", false, 0, null, 1));
                _columnsbookmarks.put("created", new TableInfo.Column("created", "INTEGER", false, 0, null, 1));
                _columnsbookmarks.put("legacy", new TableInfo.Column("legacy", "INTEGER", true, 0, null, 1));
                _columnsbookmarks.put("pageId", new TableInfo.Column("pageId", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("pageAlias", new TableInfo.Column("pageAlias", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("sharingEnabled", new TableInfo.Column("sharingEnabled", "INTEGER", true, 0, null, 1));
                _columnsbookmarks.put("sharingText", new TableInfo.Column("sharingText", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("sharingUrl", new TableInfo.Column("sharingUrl", "TEXT", false, 0, null, 1));
                _columnsbookmarks.put("customData", new TableInfo.Column("customData", "TEXT", true, 0, null, 1));
                TableInfo _infobookmarks = new TableInfo("bookmarks", _columnsbookmarks, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                // Reads the real table layout from the open database; any difference, such as a
                // missing column or changed nullability, fails validation with both layouts in the
                // message.
                TableInfo _existingbookmarks = TableInfo.read(_db, "bookmarks");
                if (_infobookmarks.equals(_existingbookmarks)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "bookmarks(com.raltalor.purple.android.bookmarks.PurpleBookmark).\n Expected:\n" + _infobookmarks + "\n" + " Found:\n" + _existingbookmarks);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "1e5d9f55685b61cb7f4bd4f320025174", "fca3d46dd6d54cda8fc195676fea4afb")).build());
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless main-thread queries were allowed, since the
        // delete, checkpoint and VACUUM block on disk I/O.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // The delete runs inside a transaction; endTransaction in the finally block commits
            // only if setTransactionSuccessful was reached, otherwise it rolls back.
            _db.execSQL("DELETE FROM `bookmarks`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint moves logged pages into the main file so VACUUM can reclaim
            // the freed space.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM fails inside an open transaction, so it is skipped while an outer transaction
            // is still active.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public BookmarkDao bookmarkDao() {
        BookmarkDao bookmarkDao;
        // Fast path without locking once the DAO exists; the second null check inside the lock
        // stops two threads from each building one.
        if (this.daoInstance != null) {
            return this.daoInstance;
        }
        synchronized (this) {
            if (this.daoInstance == null) {
                this.daoInstance = new BookmarkDao_Impl(this);
            }
            bookmarkDao = this.daoInstance;
        }
        return bookmarkDao;
    }
}
