/*
 * Adds hide_in_native_kiosk to publications for schema version 15 to 16.
 */
package com.raltalor.purple.android.catalog.db;

/**
 * Adds the hide_in_native_kiosk column to the publications table.
 */
public final class Migration15To16 extends BaseMigration {

    public static final Migration15To16 INSTANCE = new Migration15To16();

    private Migration15To16() {
        super(15, 16);
    }

    @Override
    public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
        // SQLite accepts an added NOT NULL column only with a non-null default, and every existing
        // publication gets 0.
        database.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0;",
                "publications",
                "hide_in_native_kiosk"));
    }

}
