/*
 * Exposes bookmark deletion, listing and creation to JavaScript in a WebView. Each entry point
 * hands its work and the caller's callback ID to the base class helpers on scope, and any
 * exception thrown inside that block is how a call fails. JSON parameters are parsed with the
 * shared gson instance, and malformed JSON is passed to the shared parse error handler before the
 * call fails. Creation follows one of two paths: it fills issue and page data from the optional
 * content presenter, or it requires the caller to supply them. Stored bookmarks go back to
 * JavaScript as BookmarkItem values built by mapBookmark.
 */
package com.raltalor.purple.android.ui.web.bookmark

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.JsonSyntaxException
import com.raltalor.purple.android.bookmarks.Bookmark
import com.raltalor.purple.android.bookmarks.BookmarkRepository
import com.raltalor.purple.android.presenter.storytelling.ContentPresenter
import com.raltalor.purple.android.ui.web.BaseJavaScriptInterface
import com.raltalor.purple.android.ui.web.JavascriptApiException
import com.raltalor.purple.android.ui.web.JavascriptErrorEvent
import com.raltalor.purple.android.ui.web.JsonUtils.gson
import com.raltalor.purple.android.ui.web.JsonUtils.parseErrorHandler as jsonErrorHandler
import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Provides all bookmark-related functions that can be called via JavaScript.
 */
public class BookmarkJavaScriptInterface @JvmOverloads constructor(
    webView: WebView,
    private val bookmarkManager: BookmarkRepository,
    private val contentPresenter: ContentPresenter? = null
) : BaseJavaScriptInterface(webView) {

    /**
     * Deletes the bookmark specified by the ID in the provided parameters.
     *
     * @param callbackId The callback ID of the JavaScript call.
     * @param params The parameters of the deletion, as a JSON string.
     */
    @JavascriptInterface
    public fun deleteBookmark(callbackId: String, params: String?) {
        launchWithNoResult(scope, callbackId) {
            // A null params string, malformed JSON and a null result from gson all end in the same
            // IllegalArgumentException. Only malformed JSON is reported to jsonErrorHandler first.
            val bookmarkParams = params?.let {
                try {
                    gson.fromJson(it, BookmarkIdParams::class.java)
                } catch (e: JsonSyntaxException) {
                    jsonErrorHandler.handle(JavascriptErrorEvent(it, e))
                    null
                }
            } ?: throw IllegalArgumentException("No valid params provided")
            val id = bookmarkParams.id
            // A missing, empty or whitespace-only ID fails here with IllegalArgumentException,
            // before the repository is touched.
            require(!id.isNullOrBlank()) {
                "No valid ID provided"
            }

            // A false result from the repository is reported to the caller as the NOT_FOUND error
            // code.
            if (!bookmarkManager.deleteBookmarkById(id, true)) {
                throw JavascriptApiException("NOT_FOUND")
            }
            Unit
        }
    }

    /**
     * Returns all bookmarks.
     *
     * @param callbackId The callback ID of the JavaScript call.
     */
    @JavascriptInterface
    public fun getBookmarks(callbackId: String) {
        launchForResult(scope, callbackId) {
            // Every stored bookmark is converted, so an empty repository gives an empty list
            // rather than an error.
            BookmarkListResult(bookmarkManager.getAllBookmarks().map { it.mapBookmark() })
        }
    }

    /**
     * Creates a bookmark with the provided parameters. If a content presenter is available and no issue ID is
     * provided, issue and page are taken from the presenter, and a screenshot is used as thumbnail when no thumbnail
     * path is provided.
     *
     * @param callbackId The callback ID of the JavaScript call.
     * @param params The parameters of the bookmark, as a JSON string.
     */
    @JavascriptInterface
    public fun createBookmark(callbackId: String, params: String?) {
        launchForResult(scope, callbackId) {
            val bookmarkParams = params?.let {
                try {
                    gson.fromJson(it, BookmarkParams::class.java)
                } catch (e: JsonSyntaxException) {
                    jsonErrorHandler.handle(JavascriptErrorEvent(it, e))
                    null
                }
            } ?: throw IllegalArgumentException("No valid params provided")

            // Title and description are both mandatory. The description is stored in the
            // bookmark's section field.
            val bookmark = bookmarkManager.newBookmark().apply {
                title = requireNotNull(bookmarkParams.title) { "No valid title provided" }
                section = requireNotNull(bookmarkParams.description) { "No valid description provided" }
            }

            // The presenter path runs only when a presenter exists and issueId is null or blank.
            // With a presenter, an issueId of "" takes this path, while "42" takes the explicit
            // path.
            val savedBookmark = if (contentPresenter != null && bookmarkParams.issueId.isNullOrBlank()) {
                // Both the issue and the page must load, or the call fails with
                // IllegalStateException.
                val issue = contentPresenter.loadIssue() ?: error("No issue available")
                val content = contentPresenter.loadPage() ?: error("No page available")
                bookmark.presenter = contentPresenter.presenterInfo().presenterName
                // Any presenter name other than ChannelContentPresenter is recorded as ISSUE.
                bookmark.issueType = when (contentPresenter.presenterInfo().presenterName) {
                    "ChannelContentPresenter" -> IssueType.ARTICLE.name
                    "KioskContentPresenter" -> IssueType.ISSUE.name
                    else -> IssueType.ISSUE.name
                }
                bookmark.pageId = content.id
                bookmark.pageAlias = content.alias
                bookmark.page = content.pageIndex
                bookmark.pageLabel = content.pageLabel
                bookmark.issueId = issue.id
                bookmark.contentName = issue.name
                // Sharing fields are written only when the page carries sharing data. Otherwise
                // they keep whatever newBookmark set.
                if (content.sharing != null) {
                    bookmark.sharingEnabled = true
                    bookmark.sharingText = content.sharing?.text
                    bookmark.sharingUrl = content.sharing?.externalUrl
                }
                bookmark.customData = bookmarkParams.customData ?: emptyMap()
                // Without a thumbnail path, a screenshot taken from the presenter becomes the
                // thumbnail. A supplied path is stored as given.
                if (bookmarkParams.thumbnailPath.isNullOrBlank()) {
                    val thumbnail = contentPresenter.createScreenshot()
                    bookmarkManager.createBookmarkWithScreenshot(bookmark, thumbnail, true)
                } else {
                    bookmark.thumbnailPath = bookmarkParams.thumbnailPath
                    bookmarkManager.createBookmark(bookmark)
                }
            } else {
                // The explicit path needs issueId and issueType. The presenter name is then
                // derived from the type, the inverse of the mapping above.
                bookmark.issueId = requireNotBlank(bookmarkParams.issueId) { "No valid issueId provided" }
                bookmark.thumbnailPath = bookmarkParams.thumbnailPath
                val issueType = requireNotNull(bookmarkParams.issueType) { "No valid issueType provided" }
                bookmark.issueType = issueType.name
                bookmark.presenter = when (issueType) {
                    IssueType.ARTICLE -> "ChannelContentPresenter"
                    IssueType.ISSUE -> "KioskContentPresenter"
                }
                // A missing sharingEnabled counts as false. When it is true, both sharingText and
                // sharingURL must be non-blank.
                if (bookmarkParams.sharingEnabled ?: false) {
                    bookmark.sharingEnabled = true
                    bookmark.sharingText =
                        requireNotBlank(bookmarkParams.sharingText) { "No valid sharingText provided" }
                    bookmark.sharingUrl =
                        requireNotBlank(bookmarkParams.sharingURL) { "No valid sharingURL provided" }
                }
                bookmark.customData = bookmarkParams.customData ?: emptyMap()
                bookmarkManager.createBookmark(bookmark, true)
            }

            BookmarkResult(savedBookmark.mapBookmark())
        }
    }

    /**
     * Null text fields become empty strings and a null creation time becomes 0. An issueType that
     * matches no enum name, including null, maps to ISSUE.
     */
    private fun Bookmark.mapBookmark(): BookmarkItem = BookmarkItem(
        id,
        title ?: "",
        section ?: "",
        presenter ?: "",
        IssueType.values().find { it.name == issueType }
            ?: IssueType.ISSUE,
        pageId,
        pageLabel,
        page,
        isLegacy,
        contentName,
        note,
        // remote thumbnails are passed on as URL, local ones as resource URI
        thumbnailPath?.toHttpUrlOrNull()?.toString() ?: thumbnailPath?.let { toResourceUri(it) },
        customData,
        created ?: 0L
    )

    private fun toResourceUri(path: String): String =
        Uri.Builder().scheme("resource")
            .authority("bookmarks")
            .appendPath(File(path).relativeTo(File(webView.context.filesDir, "bookmarks")).path)
            .build().toString()
}
