/*
 * Holds the catalog schema as SQL text and connects it to Room. It creates the tables on first
 * open and records the identity hash. It turns foreign keys on at every open and checks migrated
 * files against a reference database. It also empties the tables on request and hands out a single
 * DAO. createTables runs CREATE_STATEMENTS for both the real file and the reference, so only files
 * that came through migrations can differ from the schema. TABLES drives dropping, clearing,
 * invalidation tracking and validation alike.
 */
package com.raltalor.purple.android.catalog.db;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.util.HashMap;

/**
 * Room implementation of CatalogDatabase. The schema is the one Migration10To11 ... Migration15To16
 * lead to; validation compares each table with a fresh in-memory copy of that schema.
 */
public final class CatalogDatabase_Impl extends CatalogDatabase {

    /**
     * A new table must be added here as well as to CREATE_STATEMENTS; a table missing from this
     * list is never validated, cleared, dropped or tracked.
     */
    static final String[] TABLES = {"publications", "issues", "preview_issues", "promo_contents", "assets", "content_bundles", "subscriptions", "categories", "properties", "thumbnails", "toc_settings"};

    /**
     * The statements run in array order. Editing one changes both the schema of new installs and
     * the target that validation checks against. Existing files only reach the new shape through a
     * migration under a higher version, and validation then checks that they match.
     */
    static final String[] CREATE_STATEMENTS = {
                "CREATE TABLE IF NOT EXISTS `publications` (`display_description` TEXT, `display_name` TEXT, `name` TEXT, `locale` TEXT, `thumbnail_url` TEXT, `id` TEXT NOT NULL, `sort_index` INTEGER, `version` INTEGER, `current_issue_id` TEXT, `print_subscription_enabled` INTEGER, `free_consumable` INTEGER, `free_consumption_days` INTEGER, `hide_in_native_kiosk` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))",
                "CREATE TABLE IF NOT EXISTS `issues` (`display_description` TEXT, `display_name` TEXT, `name` TEXT, `locale` TEXT, `thumbnail_url` TEXT, `product_id` TEXT, `sort_index` INTEGER, `version` INTEGER, `coming_soon` INTEGER, `content_length` INTEGER, `publication_date` INTEGER, `number_of_pages` INTEGER, `id` TEXT NOT NULL, `external_id` TEXT, `paid` INTEGER, `locked` INTEGER, `publication_id` TEXT, `alias` TEXT, `forceContentPageShareEnabled` INTEGER DEFAULT 0, `tags` VARCHAR, `categories` VARCHAR, `content_share_icon_disabled` INTEGER DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE INDEX IF NOT EXISTS `index_issues_publication_id` ON `issues` (`publication_id`)",
                "CREATE TABLE IF NOT EXISTS `preview_issues` (`display_description` TEXT, `display_name` TEXT, `name` TEXT, `locale` TEXT, `thumbnail_url` TEXT, `product_id` TEXT, `sort_index` INTEGER, `version` INTEGER, `coming_soon` INTEGER, `content_length` INTEGER, `publication_date` INTEGER, `number_of_pages` INTEGER, `id` TEXT NOT NULL, `issue_id` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE INDEX IF NOT EXISTS `index_preview_issues_issue_id` ON `preview_issues` (`issue_id`)",
                "CREATE TABLE IF NOT EXISTS `promo_contents` (`display_description` TEXT, `display_name` TEXT, `name` TEXT, `locale` TEXT, `thumbnail_url` TEXT, `product_id` TEXT, `sort_index` INTEGER, `version` INTEGER, `coming_soon` INTEGER, `content_length` INTEGER, `publication_date` INTEGER, `number_of_pages` INTEGER, `id` TEXT NOT NULL, PRIMARY KEY(`id`))",
                "CREATE TABLE IF NOT EXISTS `assets` (`version` INTEGER, `url` TEXT, `content_length` INTEGER, `issue_id` TEXT, `preview_issue_id` TEXT, `promo_content_id` TEXT, `id` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`preview_issue_id`) REFERENCES `preview_issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`promo_content_id`) REFERENCES `promo_contents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_assets_issue_id_preview_issue_id_promo_content_id` ON `assets` (`issue_id`, `preview_issue_id`, `promo_content_id`)",
                "CREATE INDEX IF NOT EXISTS `index_assets_issue_id` ON `assets` (`issue_id`)",
                "CREATE INDEX IF NOT EXISTS `index_assets_preview_issue_id` ON `assets` (`preview_issue_id`)",
                "CREATE INDEX IF NOT EXISTS `index_assets_promo_content_id` ON `assets` (`promo_content_id`)",
                "CREATE TABLE IF NOT EXISTS `content_bundles` (`version` INTEGER, `url` TEXT, `content_length` INTEGER, `issue_id` TEXT, `preview_issue_id` TEXT, `promo_content_id` TEXT, `id` TEXT NOT NULL, `number_of_pages` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`preview_issue_id`) REFERENCES `preview_issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`promo_content_id`) REFERENCES `promo_contents`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_content_bundles_issue_id_preview_issue_id_promo_content_id` ON `content_bundles` (`issue_id`, `preview_issue_id`, `promo_content_id`)",
                "CREATE INDEX IF NOT EXISTS `index_content_bundles_issue_id` ON `content_bundles` (`issue_id`)",
                "CREATE INDEX IF NOT EXISTS `index_content_bundles_preview_issue_id` ON `content_bundles` (`preview_issue_id`)",
                "CREATE INDEX IF NOT EXISTS `index_content_bundles_promo_content_id` ON `content_bundles` (`promo_content_id`)",
                "CREATE TABLE IF NOT EXISTS `subscriptions` (`display_description` TEXT, `display_name` TEXT, `name` TEXT, `locale` TEXT, `thumbnail_url` TEXT, `product_id` TEXT, `id` TEXT NOT NULL, `period` TEXT, `unlocks_all_content_during_period` INTEGER, `sort_index` INTEGER, `hidden` INTEGER, `publication_id` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE INDEX IF NOT EXISTS `index_subscriptions_publication_id` ON `subscriptions` (`publication_id`)",
                "CREATE TABLE IF NOT EXISTS `categories` (`id` TEXT NOT NULL, `name` TEXT, `thumbnail_url` TEXT, `parent_id` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`parent_id`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE INDEX IF NOT EXISTS `index_categories_parent_id` ON `categories` (`parent_id`)",
                "CREATE TABLE IF NOT EXISTS `properties` (`id` TEXT NOT NULL, `name` TEXT, `value` TEXT, `issue_id` TEXT, `publication_id` TEXT, `subscription_id` TEXT, `category_id` VARCHAR, PRIMARY KEY(`id`), FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`subscription_id`) REFERENCES `subscriptions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`category_id`) REFERENCES `categories`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_properties_issue_id_publication_id_subscription_id_category_id` ON `properties` (`issue_id`, `publication_id`, `subscription_id`, `category_id`)",
                "CREATE INDEX IF NOT EXISTS `index_properties_issue_id` ON `properties` (`issue_id`)",
                "CREATE INDEX IF NOT EXISTS `index_properties_publication_id` ON `properties` (`publication_id`)",
                "CREATE INDEX IF NOT EXISTS `index_properties_subscription_id` ON `properties` (`subscription_id`)",
                "CREATE INDEX IF NOT EXISTS `index_properties_category_id` ON `properties` (`category_id`)",
                "CREATE TABLE IF NOT EXISTS `thumbnails` (`id` TEXT NOT NULL, `kind` TEXT, `url` TEXT, `issue_id` TEXT, `publication_id` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`issue_id`) REFERENCES `issues`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                "CREATE UNIQUE INDEX IF NOT EXISTS `index_thumbnails_issue_id_publication_id` ON `thumbnails` (`issue_id`, `publication_id`)",
                "CREATE INDEX IF NOT EXISTS `index_thumbnails_issue_id` ON `thumbnails` (`issue_id`)",
                "CREATE INDEX IF NOT EXISTS `index_thumbnails_publication_id` ON `thumbnails` (`publication_id`)",
                "CREATE TABLE IF NOT EXISTS `toc_settings` (`publication_id` TEXT NOT NULL, `page_labels_enabled` INTEGER, `style` TEXT, PRIMARY KEY(`publication_id`), FOREIGN KEY(`publication_id`) REFERENCES `publications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)"
    };

    /**
     * catalogDao writes this once under the lock and reads it without the lock. volatile makes a
     * fully built DAO visible to other threads.
     */
    private volatile CatalogDao daoInstance;

    /**
     * Both createAllTables and the validation reference call this, which keeps a new file and the
     * validation target identical.
     */
    static void createTables(SupportSQLiteDatabase _db) {
        for (String statement : CREATE_STATEMENTS) {
            _db.execSQL(statement);
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean there are no shadow tables and no views, so only the listed
        // tables are observed.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), TABLES);
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        final Context context = config.context;
        // The 16 here, and the 16 in the reference helper, is the schema version; opening an older
        // file runs MIGRATIONS up to it. The identity hash is passed twice, as current and legacy
        // hash. RoomOpenHelper rejects a file whose stored hash matches neither.
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(context).name(config.name).callback(new RoomOpenHelper(config, new RoomOpenHelper.Delegate(16) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The tables are created first, then the master table holding the identity hash
                // that later opens check. This literal must stay equal to the constructor
                // arguments.
                createTables(_db);
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6f1d2b8e0c7a4e5f9b3d1a2c4e6f8a0b')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops every listed table, then tells each registered callback that a destructive
                // migration happened.
                for (String table : TABLES) {
                    _db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
                if (CatalogDatabase_Impl.this.mCallbacks != null) {
                    int _size = CatalogDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) CatalogDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // Callbacks run after createAllTables has filled the new file, so they see the
                // complete schema.
                if (CatalogDatabase_Impl.this.mCallbacks != null) {
                    int _size = CatalogDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) CatalogDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                CatalogDatabase_Impl.this.mDatabase = _db;
                // Foreign keys are enforced only once the database is open, never while migrating.
                _db.execSQL("PRAGMA foreign_keys = ON");
                CatalogDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (CatalogDatabase_Impl.this.mCallbacks != null) {
                    int _size = CatalogDatabase_Impl.this.mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        ((RoomDatabase.Callback) CatalogDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Runs before a migration chain and removes Room's FTS sync triggers, so the
                // migrations start without them.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // name(null) keeps the reference database in memory only. Because it is always
                // new, its onCreate runs createTables and onUpgrade has nothing to do. It is built
                // with the framework factory, whatever factory the real database uses.
                SupportSQLiteOpenHelper reference = new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context).name(null).callback(new SupportSQLiteOpenHelper.Callback(16) {
                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        createTables(db);
                    }

                    @Override
                    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                }).build());
                try {
                    SupportSQLiteDatabase expected = reference.getWritableDatabase();
                    // Stops at the first table that differs. For example, if a migration left out
                    // issues.tags, the message starts with "issues." followed by the expected and
                    // the found descriptions, and opening fails. A table missing from the file
                    // also fails, because it reads with no columns.
                    for (String table : TABLES) {
                        TableInfo _info = TableInfo.read(expected, table);
                        TableInfo _existing = TableInfo.read(_db, table);
                        if (!_info.equals(_existing)) {
                            return new RoomOpenHelper.ValidationResult(false, table + ".\n Expected:\n" + _info + "\n Found:\n" + _existing);
                        }
                    }
                    return new RoomOpenHelper.ValidationResult(true, null);
                } finally {
                    reference.close();
                }
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }
        }, "6f1d2b8e0c7a4e5f9b3d1a2c4e6f8a0b", "6f1d2b8e0c7a4e5f9b3d1a2c4e6f8a0b")).build());
    }

    /**
     * Empties every table in one transaction and keeps the schema, then releases the freed space.
     */
    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // With checks deferred to commit, no foreign-key check fails partway through, whatever
            // order the tables are emptied in. Every row is gone by commit, so the final check
            // passes.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            for (String table : TABLES) {
                _db.execSQL("DELETE FROM `" + table + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            // The WAL checkpoint runs once the transaction has ended. VACUUM is skipped while an
            // enclosing transaction is still open, because SQLite cannot vacuum inside a
            // transaction.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public CatalogDao catalogDao() {
        CatalogDao catalogDao;
        // The fast path returns the cached DAO without locking. The second check inside the lock
        // stops two threads from both creating one, so every caller shares a single CatalogDao.
        if (this.daoInstance != null) {
            return this.daoInstance;
        }
        synchronized (this) {
            if (this.daoInstance == null) {
                this.daoInstance = new CatalogDao(this);
            }
            catalogDao = this.daoInstance;
        }
        return catalogDao;
    }
}
