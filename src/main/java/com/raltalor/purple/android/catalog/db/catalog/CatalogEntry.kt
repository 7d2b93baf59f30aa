/*
 * Gives issues and previews one shape. entryValues and saveSources read the shared fields, and the
 * overrides below present them as KioskIssue data.
 */
package com.raltalor.purple.android.catalog.db.catalog

import com.raltalor.purple.android.kiosk.purple.model.IssueIdParser
import com.raltalor.purple.android.kiosk.purple.model.IssueIds
import com.raltalor.purple.android.kiosk.purple.model.IssueMetadata
import com.raltalor.purple.android.kiosk.purple.model.IssueSource
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.kiosk.purple.model.PackageSourceEntry

/**
 * The columns issues and preview issues share, with their content bundles, assets and properties.
 */
abstract class CatalogEntry : KioskIssue {
    abstract val name: String?
    abstract val displayName: String?
    abstract val displayDescription: String?
    abstract val locale: String?
    abstract val thumbnailUrl: String?
    abstract val productId: String?
    abstract val sortIndex: Int?
    abstract val comingSoon: Boolean
    abstract val contentLength: Long?
    abstract val publicationDate: Long?
    abstract val numberOfPages: Int?
    abstract val contents: List<PackageSourceEntry>
    abstract val assets: List<IssueSource>
    abstract val properties: List<CatalogProperty>

    val isAvailable: Boolean get() = !comingSoon

    /**
     * Every entry reports the same content type, whatever its subclass.
     */
    override val contentType: String get() = CONTENT_TYPE
    override val packageSourceEntries: List<PackageSourceEntry> get() = contents
    override val issueSources: List<IssueSource> get() = assets
    /**
     * A null value becomes the empty string, and when a name repeats, the last property wins.
     */
    override val metadata: IssueMetadata get() = IssueMetadata(properties.associate { it.name to (it.value ?: "") })
    /**
     * The entry's id is paired with the fixed catalog kiosk id.
     */
    override val reference: IssueIds get() = IssueIds.of(IssueIdParser.CATALOG_KIOSK_ID, id)

    companion object {
        const val CONTENT_TYPE = "catalog"
    }
}
