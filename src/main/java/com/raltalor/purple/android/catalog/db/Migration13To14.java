/*
 * Logs a fixed message through the base class logger, then adds the integer column
 * content_share_icon_disabled to issues, which existing rows get as 0.
 */
package com.raltalor.purple.android.catalog.db;

/**
 * Adds the content_share_icon_disabled column to the issues table.
 */
public final class Migration13To14 extends BaseMigration {

    public static final Migration13To14 INSTANCE = new Migration13To14();

    private Migration13To14() {
        super(13, 14);
    }

    @Override
    public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
        // The message comes from ShareIconColumnLog, a shared function object that returns fixed
        // text.
        BaseMigration.Companion.getLogger().info(ShareIconColumnLog.INSTANCE);
        database.execSQL(String.format(
                "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;",
                "issues",
                "content_share_icon_disabled"));
    }

}
