/*
 * Turns a stored catalog issue or preview, together with a state the caller supplies, into the
 * flat LocalIssue and LocalPreviewIssue records that the web bridge reports. The mapper only
 * copies fields and calls accessors, and it derives no GraphqlIssueState itself.
 */
package com.raltalor.purple.android.ui.web.catalog

import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogPublication
import com.raltalor.purple.android.catalog.graphql.GraphqlIssueState

data class LocalIssue(
    val id: String,
    val version: Int,
    val publicationId: String?,
    val displayName: String?,
    val displayDescription: String?,
    val thumbnailUrl: String?,
    val publicationDate: Long?,
    val paid: Boolean,
    val purchased: Boolean,
    val available: Boolean,
    val previewId: String?,
    val state: GraphqlIssueState
)

data class LocalPreviewIssue(
    val id: String,
    val issueId: String,
    val version: Int,
    val displayName: String?,
    val thumbnailUrl: String?,
    val state: GraphqlIssueState
)

/**
 * Maps local issues and previews to what the bridge reports for them.
 */
object CatalogIssueMapper {

    /**
     * previewId is null when previewIssue() returns none, and purchased comes from isPurchased()
     * rather than from a plain field.
     */
    fun toLocalIssue(issue: CatalogIssue, state: GraphqlIssueState) = LocalIssue(
        issue.id, issue.version, issue.publication.id, issue.displayName, issue.displayDescription, issue.thumbnailUrl,
        issue.publicationDate, issue.paid, issue.isPurchased(), issue.isAvailable, issue.previewIssue()?.id, state
    )

    /**
     * The preview's issue id comes from issueId() on the CatalogPublication, not from a field of
     * it.
     */
    fun toLocalPreviewIssue(preview: CatalogPublication, state: GraphqlIssueState) = LocalPreviewIssue(
        preview.id, preview.issueId(), preview.version, preview.displayName, preview.thumbnailUrl, state
    )
}
