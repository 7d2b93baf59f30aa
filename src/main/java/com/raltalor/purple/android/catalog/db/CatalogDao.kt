/*
 * Turns issue and preview rows, with their bundles, assets, properties and publication name, into
 * model objects, and writes them back inside Room transactions. Readers take a WHERE fragment plus
 * bind arguments and run further queries for each row through one cursor helper. Writers first
 * make sure the publication row exists, then delete the parent row so the foreign-key cascades
 * clear its children, then insert the parent and its children again. Saving an issue also saves
 * its preview. The cascades and the foreign-key checks only apply because the open helper turns
 * foreign keys on.
 */
package com.raltalor.purple.android.catalog.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltalor.purple.android.catalog.db.catalog.CatalogEntry
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogProperty
import com.raltalor.purple.android.catalog.db.catalog.CatalogPublication
import com.raltalor.purple.android.kiosk.purple.model.IssuePublication
import com.raltalor.purple.android.kiosk.purple.model.IssueSource
import com.raltalor.purple.android.kiosk.purple.model.PackageSourceEntry

/**
 * Reads and writes issues and preview issues with their bundles, assets and properties.
 */
class CatalogDao(private val database: CatalogDatabase) {

    private val gson = Gson()
    /**
     * The element type has to be captured through an anonymous TypeToken subclass, because a plain
     * List class drops the String argument and Gson could not build a List<String>.
     */
    private val stringList = object : TypeToken<List<String>>() {}.type

    /**
     * The fragment is pasted into the SQL as it is, so it must use the aliases i and p, for
     * example issues("i.id = ?", id). Rows come ordered by sort_index and then id, and SQLite puts
     * a NULL sort_index first. Each issue costs four more queries: bundles, assets, properties and
     * preview.
     */
    fun issues(where: String, vararg args: Any?): List<CatalogIssue> =
        query("SELECT i.*, p.name AS publication_name FROM issues i LEFT JOIN publications p ON p.id = i.publication_id WHERE $where ORDER BY i.sort_index, i.id", args) {
            val id = it.string("id")!!
            // A NULL version becomes 0. Flags are compared with 1, so NULL and 0 both read as
            // false. Tags and categories are parsed back from JSON arrays, or become empty lists
            // when the column is NULL. publication_name is null when no publication row matches.
            CatalogIssue(
                id, it.int("version") ?: 0, it.string("name"), it.string("display_name"), it.string("display_description"),
                it.string("locale"), it.string("thumbnail_url"), it.string("product_id"), it.int("sort_index"),
                it.int("coming_soon") == 1, it.long("content_length"), it.long("publication_date"), it.int("number_of_pages"),
                it.string("external_id"), it.string("alias"), it.int("paid") == 1, it.int("locked") == 1,
                IssuePublication(it.string("publication_id"), it.string("publication_name")),
                it.string("tags")?.let { tags -> gson.fromJson(tags, stringList) } ?: emptyList(),
                it.string("categories")?.let { categories -> gson.fromJson(categories, stringList) } ?: emptyList(),
                it.int("forceContentPageShareEnabled") == 1, it.int("content_share_icon_disabled") == 1,
                contents("issue_id", id), assets("issue_id", id),
                query("SELECT name, value FROM properties WHERE issue_id = ? ORDER BY name", arrayOf(id)) { property ->
                    CatalogProperty(property.string("name") ?: "", property.string("value"))
                },
                previews("pi.issue_id = ?", id).firstOrNull()
            )
        }

    /**
     * The fragment must use the aliases pi, i and p. The inner JOIN drops any preview whose
     * issue_id matches no issue. The publication comes from the parent issue, because the preview
     * row does not store one.
     */
    fun previews(where: String, vararg args: Any?): List<CatalogPublication> =
        query("SELECT pi.*, i.publication_id, p.name AS publication_name FROM preview_issues pi JOIN issues i ON i.id = pi.issue_id LEFT JOIN publications p ON p.id = i.publication_id WHERE $where ORDER BY pi.sort_index, pi.id", args) {
            val id = it.string("id")!!
            CatalogPublication(
                id, it.string("issue_id")!!, it.int("version") ?: 0, it.string("name"), it.string("display_name"),
                it.string("display_description"), it.string("locale"), it.string("thumbnail_url"), it.string("product_id"),
                it.int("sort_index"), it.int("coming_soon") == 1, it.long("content_length"), it.long("publication_date"),
                it.int("number_of_pages"), IssuePublication(it.string("publication_id"), it.string("publication_name")),
                contents("preview_issue_id", id), assets("preview_issue_id", id)
            )
        }

    /**
     * Replaces the issue and everything hanging off it; deleting the old row cascades to its
     * bundles, assets, properties, thumbnails and preview.
     */
    fun saveIssue(issue: CatalogIssue) = database.runInTransaction {
        val db = database.openHelper.writableDatabase
        // The publication row must exist before the issue is inserted, since issues.publication_id
        // references it. IGNORE keeps an existing row, and the update then refreshes only its
        // name. Without a publication id both steps are skipped.
        issue.publication.id?.let { publicationId ->
            db.insert("publications", SQLiteDatabase.CONFLICT_IGNORE, ContentValues().apply { put("id", publicationId) })
            db.update("publications", SQLiteDatabase.CONFLICT_NONE, ContentValues().apply { put("name", issue.publication.name) }, "id = ?", arrayOf(publicationId))
        }
        db.delete("issues", "id = ?", arrayOf(issue.id))
        // Booleans go in as 1 or 0, which matches the readers' == 1 tests. Lists are stored as
        // JSON text, so an empty list is stored as [].
        db.insert("issues", SQLiteDatabase.CONFLICT_NONE, entryValues(issue).apply {
            put("external_id", issue.externalId)
            put("alias", issue.alias)
            put("paid", issue.paid)
            put("locked", issue.locked)
            put("publication_id", issue.publication.id)
            put("tags", gson.toJson(issue.tags))
            put("categories", gson.toJson(issue.categories))
            put("forceContentPageShareEnabled", issue.forceContentPageShareEnabled)
            put("content_share_icon_disabled", issue.contentShareIconDisabled)
        })
        saveSources(issue, "issue_id")
        // A property id is the issue id and the property name joined by a colon: issue i7 with
        // property color gives i7:color. Two properties with the same name therefore collapse into
        // one row, and the later one wins through REPLACE.
        issue.properties.forEach { property ->
            db.insert("properties", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                put("id", "${issue.id}:${property.name}")
                put("name", property.name)
                put("value", property.value)
                put("issue_id", issue.id)
            })
        }
        // This save runs inside the same transaction, so if it fails the whole issue save is
        // rolled back.
        issue.preview?.let { savePreview(it) }
    }

    /**
     * When foreign keys are on, the parent issue row must already exist, because
     * preview_issues.issue_id references it.
     */
    fun savePreview(preview: CatalogPublication) = database.runInTransaction {
        val db = database.openHelper.writableDatabase
        db.delete("preview_issues", "id = ?", arrayOf(preview.id))
        // Called with parentheses, issueId() returns the parent issue's id, not the issueId
        // property, which holds the preview's own content id.
        db.insert("preview_issues", SQLiteDatabase.CONFLICT_NONE, entryValues(preview).apply { put("issue_id", preview.issueId()) })
        saveSources(preview, "preview_issue_id")
    }

    /**
     * Deletes the issue or preview issue with this id together with its dependent rows.
     */
    fun delete(id: String) = database.runInTransaction {
        val db = database.openHelper.writableDatabase
        db.delete("issues", "id = ?", arrayOf(id))
        db.delete("preview_issues", "id = ?", arrayOf(id))
    }

    private fun entryValues(entry: CatalogEntry) = ContentValues().apply {
        put("id", entry.id)
        put("version", entry.version)
        put("name", entry.name)
        put("display_name", entry.displayName)
        put("display_description", entry.displayDescription)
        put("locale", entry.locale)
        put("thumbnail_url", entry.thumbnailUrl)
        put("product_id", entry.productId)
        put("sort_index", entry.sortIndex)
        put("coming_soon", entry.comingSoon)
        put("content_length", entry.contentLength)
        put("publication_date", entry.publicationDate)
        put("number_of_pages", entry.numberOfPages)
    }

    private fun saveSources(entry: CatalogEntry, parentColumn: String) {
        val db = database.openHelper.writableDatabase
        // Bundles and assets have the same columns, so each one is tagged with its table and all
        // are written in one pass. Every row takes the entry's version. REPLACE resolves clashes
        // on the id key. An issue's rows do not collide on the three-column unique index, because
        // their other two parent columns stay NULL and SQLite treats NULLs as distinct there.
        val sources = entry.contents.map { "content_bundles" to it } + entry.assets.map { "assets" to it }
        sources.forEach { (table, source) ->
            db.insert(table, SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
                put("id", source.id)
                put("url", source.url)
                put("content_length", source.size)
                put("version", entry.version)
                put(parentColumn, entry.id)
            })
        }
    }

    private fun contents(parentColumn: String, id: String) =
        query("SELECT id, url, content_length FROM content_bundles WHERE $parentColumn = ? ORDER BY id", arrayOf(id)) {
            PackageSourceEntry(it.string("id")!!, it.string("url") ?: "", it.long("content_length") ?: 0)
        }

    private fun assets(parentColumn: String, id: String) =
        query("SELECT id, url, content_length FROM assets WHERE $parentColumn = ? ORDER BY id", arrayOf(id)) {
            IssueSource(it.string("id")!!, it.string("url") ?: "", it.long("content_length") ?: 0)
        }

    /**
     * toList must finish inside use, because use closes the cursor. The sequence stops at the
     * first null, so row must never return null.
     */
    private fun <T> query(sql: String, args: Array<out Any?>, row: (Cursor) -> T): List<T> =
        database.query(SimpleSQLiteQuery(sql, args)).use { cursor ->
            generateSequence { if (cursor.moveToNext()) row(cursor) else null }.toList()
        }

    /**
     * Throws if the query did not select the column. The isNull check keeps a SQL NULL apart from
     * an empty string or a zero.
     */
    private fun Cursor.string(column: String) = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

    private fun Cursor.int(column: String) = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getInt(it) }

    private fun Cursor.long(column: String) = getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }
}
