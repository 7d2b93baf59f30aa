/*
 * Shapes of the bookmark bridge's JSON. The params classes are read from the page, and the item
 * and result classes are written back. Incoming fields are all nullable, so absent keys arrive as
 * null.
 */
package com.raltalor.purple.android.ui.web.bookmark

enum class IssueType { ARTICLE, ISSUE }

class BookmarkIdParams(val id: String?)

/**
 * The bookmark tests expect an error reply unless title, description, issueId and issueType are
 * all set.
 */
class BookmarkParams(
    val title: String?,
    val description: String?,
    val issueId: String?,
    val issueType: IssueType?,
    val thumbnailPath: String?,
    val sharingEnabled: Boolean?,
    val sharingText: String?,
    val sharingURL: String?,
    val customData: Map<String, String>?
)

class BookmarkItem(
    val id: String,
    val title: String,
    val description: String,
    val presenterName: String,
    val issueType: IssueType,
    val pageId: String?,
    val pageLabel: String?,
    val page: Int?,
    val legacy: Boolean,
    val contentName: String?,
    val note: String?,
    val thumbnailPath: String?,
    val customData: Map<String, String>,
    val createdTime: Long
)

class BookmarkListResult(val bookmarks: List<BookmarkItem>)

class BookmarkResult(val bookmark: BookmarkItem)
