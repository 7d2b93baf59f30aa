/*
 * Holds one issue as CatalogDao.issues reads it, including its first preview. Purchase and
 * availability answers come from the paid, locked and comingSoon flags.
 */
package com.raltalor.purple.android.catalog.db.catalog

import com.raltalor.purple.android.kiosk.purple.model.IssueIdParser
import com.raltalor.purple.android.kiosk.purple.model.IssuePublication
import com.raltalor.purple.android.kiosk.purple.model.IssueSource
import com.raltalor.purple.android.kiosk.purple.model.PackageSourceEntry
import com.raltalor.purple.android.kiosk.purple.model.PurchasableIssue

/**
 * A row of the issues table with its relations. [paid] issues need a purchase; [locked] ones are
 * not entitled for the current user.
 */
data class CatalogIssue(
    override val id: String,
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
    val externalId: String?,
    val alias: String?,
    val paid: Boolean,
    val locked: Boolean,
    override val publication: IssuePublication,
    val tags: List<String>,
    val categories: List<String>,
    val forceContentPageShareEnabled: Boolean,
    val contentShareIconDisabled: Boolean,
    override val contents: List<PackageSourceEntry>,
    override val assets: List<IssueSource>,
    override val properties: List<CatalogProperty>,
    val preview: CatalogPublication?
) : CatalogEntry(), PurchasableIssue {

    /**
     * The value is derived from id by IssueIdParser; it is not id itself.
     */
    override val issueId: String get() = contentId()
    override val isPaid: Boolean get() = paid
    val requiresPurchase: Boolean get() = paid
    val isEntitled: Boolean get() = !locked
    /**
     * Returns this same object, seen through its base type.
     */
    val catalogEntry: CatalogEntry get() = this

    fun contentId() = IssueIdParser.contentId(id)

    /**
     * True unless the issue is both paid and locked. Paid false gives true; paid true and locked
     * false gives true; paid true and locked true gives false.
     */
    fun isPurchased() = !requiresPurchase || isEntitled

    /**
     * True exactly when comingSoon is set.
     */
    fun isUnavailable() = !isAvailable

    fun contents() = contents

    fun previewIssue() = preview
}
