/*
 * Adds an integer forceContentPageShareEnabled column to issues for schema version 11 to 12.
 */
package com.raltalor.purple.android.catalog.db;

/**
 * Adds the forceContentPageShareEnabled column to the issues table.
 */
public final class Migration11To12 extends BaseMigration {

    public static final Migration11To12 INSTANCE = new Migration11To12();

    private Migration11To12() {
        super(11, 12);
    }

    @Override
    public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
        // DEFAULT 0 gives every existing issue row 0 rather than NULL in the new column.
        database.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;",
                "issues",
                "forceContentPageShareEnabled"));
    }

}
