/*
 * Holds one preview row as CatalogDao.previews reads it. It has no properties, so its metadata is
 * always an empty map. Gson writes parentIssueId under the name issueId.
 */
package com.raltalor.purple.android.catalog.db.catalog

import com.google.gson.annotations.SerializedName
import com.raltalor.purple.android.kiosk.purple.model.IssueIdParser
import com.raltalor.purple.android.kiosk.purple.model.IssuePublication
import com.raltalor.purple.android.kiosk.purple.model.IssueSource
import com.raltalor.purple.android.kiosk.purple.model.PackageSourceEntry

/**
 * A row of the preview_issues table: the free preview of the issue [issueId] returns.
 */
data class CatalogPublication(
    override val id: String,
    @SerializedName("issueId") val parentIssueId: String,
    override val version: Int,
    override val name: String?,
    override val displayName: String?,
    override val displayDescription: String?,
    override val locale: String?,
    override val thumbnailUrl: String?,
    override val productId: String?,
    override val sortIndex: Int?,
    override val comingSoon: Boolean,
    override val contentLength: Long?,
    override val publicationDate: Long?,
    override val numberOfPages: Int?,
    override val publication: IssuePublication,
    override val contents: List<PackageSourceEntry>,
    override val assets: List<IssueSource>
) : CatalogEntry() {

    /**
     * This property is the preview's own content id. The issueId() function returns the parent
     * issue's id instead, and CatalogDao stores that one in preview_issues.issue_id.
     */
    override val issueId: String get() = previewContentId()
    override val properties: List<CatalogProperty> get() = emptyList()

    fun issueId() = parentIssueId

    fun previewContentId() = IssueIdParser.contentId(id)

    fun previewContents() = contents
}
