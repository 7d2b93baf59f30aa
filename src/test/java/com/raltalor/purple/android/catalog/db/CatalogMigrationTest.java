package com.raltalor.purple.android.catalog.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatalogMigrationTest {

    private static final String ENTRY = "display_description, display_name, name, locale, thumbnail_url, product_id, sort_index, version, coming_soon, content_length, publication_date, number_of_pages, filtered_by_tags";

    /** The version-10 tables: the columns Migration10To11 copies, without foreign keys. */
    private static final String[] VERSION_10 = {
            "publications (id TEXT NOT NULL PRIMARY KEY, display_description, display_name, name, locale, thumbnail_url, sort_index, version, current_issue_id, print_subscription_enabled, free_consumable, free_consumption_days)",
            "issues (id TEXT NOT NULL PRIMARY KEY, " + ENTRY + ", external_id, paid, locked, publication_id, alias)",
            "preview_issues (id TEXT NOT NULL PRIMARY KEY, " + ENTRY + ", issue_id)",
            "promo_contents (id TEXT NOT NULL PRIMARY KEY, " + ENTRY + ")",
            "assets (id TEXT NOT NULL PRIMARY KEY, version, url, content_length, issue_id, preview_issue_id, promo_content_id)",
            "content_bundles (id TEXT NOT NULL PRIMARY KEY, version, url, content_length, issue_id, preview_issue_id, promo_content_id, number_of_pages)",
            "properties (id TEXT NOT NULL PRIMARY KEY, name, value, issue_id, publication_id, subscription_id)",
            "subscriptions (id TEXT NOT NULL PRIMARY KEY, display_description, display_name, name, locale, thumbnail_url, product_id, period, unlocks_all_content_during_period, sort_index, hidden, publication_id)",
            "thumbnails (id TEXT NOT NULL PRIMARY KEY, kind, url, issue_id, publication_id)",
            "toc_settings (publication_id TEXT NOT NULL PRIMARY KEY, page_labels_enabled, style)"
    };

    private static final String[] ROWS = {
            "publications (id, name) VALUES ('p1', 'Weekly')",
            "issues (id, name, publication_id, filtered_by_tags) VALUES ('i1', 'Issue 1', 'p1', 1)",
            "preview_issues (id, issue_id) VALUES ('v1', 'i1')",
            "promo_contents (id) VALUES ('m1')",
            "content_bundles (id, url, issue_id) VALUES ('b1', '/content/i1/b1.zip', 'i1')",
            "assets (id, url, preview_issue_id) VALUES ('a1', '/content/v1/a1.zip', 'v1')",
            "assets (id, url, promo_content_id) VALUES ('a2', '/content/m1/a2.zip', 'm1')",
            "properties (id, name, value, issue_id) VALUES ('r1', 'channel', 'true', 'i1')",
            "properties (id, name, value, publication_id) VALUES ('r2', 'color', 'red', 'p1')",
            "subscriptions (id, publication_id) VALUES ('s1', 'p1')",
            "thumbnails (id, issue_id) VALUES ('t1', 'i1')",
            "toc_settings (publication_id, style) VALUES ('p1', 'list')"
    };

    @Test
    public void upgradesFrom10To16KeepingRowsAndCascadesAfterwards() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File file = context.getDatabasePath("catalog-10.db");
        file.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            for (String table : VERSION_10) {
                db.execSQL("CREATE TABLE " + table);
            }
            for (String row : ROWS) {
                db.execSQL("INSERT INTO " + row);
            }
            db.setVersion(10);
        }

        CatalogDatabase database = CatalogDatabase.create(context, file.getPath());
        SupportSQLiteDatabase db = database.getOpenHelper().getWritableDatabase();

        assertEquals(16, db.getVersion());
        assertEquals("{publications=1, issues=1, preview_issues=1, promo_contents=1, assets=2, content_bundles=1, properties=2, subscriptions=1, thumbnails=1, toc_settings=1}", counts(db).toString());
        try (Cursor violations = db.query("PRAGMA foreign_key_check")) {
            assertEquals(0, violations.getCount());
        }
        CatalogDao dao = database.catalogDao();
        assertEquals("true", Executors.newSingleThreadExecutor().submit(() -> dao.issues("i.id = ?", "i1")).get().get(0).getMetadata().getFields().get("channel"));

        db.execSQL("DELETE FROM promo_contents");
        assertEquals(1, counts(db).get("assets").intValue());
        db.execSQL("DELETE FROM publications");
        assertEquals("{publications=0, issues=0, preview_issues=0, promo_contents=0, assets=0, content_bundles=0, properties=0, subscriptions=0, thumbnails=0, toc_settings=0}", counts(db).toString());
        database.close();
    }

    private static Map<String, Integer> counts(SupportSQLiteDatabase db) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String table : VERSION_10) {
            String name = table.substring(0, table.indexOf(' '));
            try (Cursor cursor = db.query("SELECT COUNT(*) FROM " + name)) {
                cursor.moveToFirst();
                counts.put(name, cursor.getInt(0));
            }
        }
        return counts;
    }
}
