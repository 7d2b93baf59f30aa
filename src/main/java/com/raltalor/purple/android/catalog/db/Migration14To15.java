/*
 * Rebuilds issues, preview_issues and promo_contents through TableRebuilder, each without its
 * filtered_by_tags column, for schema version 14 to 15. Foreign key enforcement is turned off for
 * the rebuilds and turned back on in finally, whether they succeed or not. An SQLException is
 * logged with its message and rethrown wrapped in a RuntimeException, so the migration still
 * fails.
 */
package com.raltalor.purple.android.catalog.db;

import android.database.SQLException;
import com.raltalor.purple.android.database.migration.TableRebuilder;

/**
 * Removes the filtered_by_tags column from the issues, preview issues and promo contents tables.
 */
public final class Migration14To15 extends BaseMigration {

    public static final Migration14To15 INSTANCE = new Migration14To15();

    private Migration14To15() {
        super(14, 15);
    }

    @Override
    public void migrate(androidx.sqlite.db.SupportSQLiteDatabase database) {
        try {
            database.execSQL("PRAGMA foreign_keys=OFF;");
            // rebuild each content table without the 'filtered_by_tags' column
            final TableRebuilder.TableRebuilderFactory factory = TableRebuilder.factory;
            final TableRebuilder issuesRebuilder = factory.create("issues");
            // Each rebuilder is told which column to leave out before rebuild runs, one table at a
            // time.
            issuesRebuilder.removeColumn("filtered_by_tags");
            issuesRebuilder.rebuild(database);
            final TableRebuilder previewIssuesRebuilder = factory.create("preview_issues");
            previewIssuesRebuilder.removeColumn("filtered_by_tags");
            previewIssuesRebuilder.rebuild(database);
            final TableRebuilder promoContentsRebuilder = factory.create("promo_contents");
            promoContentsRebuilder.removeColumn("filtered_by_tags");
            promoContentsRebuilder.rebuild(database);
        } catch (SQLException exception) {
            BaseMigration.Companion.getLogger().error(exception, new SqlErrorLog(exception));
            throw new RuntimeException(exception);
        } finally {
            // Also runs on failure, so the connection is not left with enforcement off.
            database.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

}
