/*
 * Turns an open request from web content into a call that opens issues in the kiosk. `open` parses
 * the JSON params and checks that they and the issue ids are present. It then calls
 * `filteredIssues`, which picks issues from the remote service or the local database depending on
 * `localOnly` and connectivity. Requested ids that survive keep the caller's order, and a Bundle
 * of presenter and display settings is built for them. The private extension functions turn the
 * parsed element, position and alias objects into `ContentOpenHandler` types for the final
 * `openContent` call.
 */
package com.raltalor.purple.android.ui.web.content

import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.JsonSyntaxException
import com.raltalor.purple.android.catalog.db.catalog.CatalogEntry
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.commons.connectivity.ConnectivityService
import com.raltalor.purple.android.commons.network.OfflineException
import com.raltalor.purple.android.content.DownloadableIssueService
import com.raltalor.purple.android.issue.isChannelIssue
import com.raltalor.purple.android.kiosk.ContentOpenHandler
import com.raltalor.purple.android.kiosk.KioskContext
import com.raltalor.purple.android.kiosk.purple.model.Issue
import com.raltalor.purple.android.ui.ActionBarOverride
import com.raltalor.purple.android.ui.web.BaseJavaScriptInterface
import com.raltalor.purple.android.ui.web.DisplayMode
import com.raltalor.purple.android.ui.web.JavascriptApiException
import com.raltalor.purple.android.ui.web.JavascriptErrorEvent
import com.raltalor.purple.android.ui.web.JsonUtils
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.awaitSingleOrNull
import mu.KLogging

/**
 * JavaScript interface that opens issues requested by web content.
 */
class ContentJavaScriptInterface(
    webView: WebView,
    private val kioskContext: KioskContext,
    private val connectivityService: ConnectivityService,
    private val downloadableIssueService: DownloadableIssueService
) : BaseJavaScriptInterface(webView) {

    /**
     * Maps each alignment one to one. The `when` has no else branch, so a new `ElementAlignment`
     * value must be mapped here before this compiles.
     */
    private fun toContentAlignment(
        aliasAlignment: ElementAlignment
    ): ContentOpenHandler.ContentElementAlignment {
        return when (aliasAlignment) {
            ElementAlignment.TOP_LEFT -> ContentOpenHandler.ContentElementAlignment.TOP_LEFT
            ElementAlignment.TOP_CENTER -> ContentOpenHandler.ContentElementAlignment.TOP_CENTER
            ElementAlignment.TOP_RIGHT -> ContentOpenHandler.ContentElementAlignment.TOP_RIGHT
            ElementAlignment.CENTER_LEFT -> ContentOpenHandler.ContentElementAlignment.CENTER_LEFT
            ElementAlignment.CENTER_CENTER -> ContentOpenHandler.ContentElementAlignment.CENTER_CENTER
            ElementAlignment.CENTER_RIGHT -> ContentOpenHandler.ContentElementAlignment.CENTER_RIGHT
            ElementAlignment.BOTTOM_LEFT -> ContentOpenHandler.ContentElementAlignment.BOTTOM_LEFT
            ElementAlignment.BOTTOM_CENTER -> ContentOpenHandler.ContentElementAlignment.BOTTOM_CENTER
            ElementAlignment.BOTTOM_RIGHT -> ContentOpenHandler.ContentElementAlignment.BOTTOM_RIGHT
        }
    }

    private fun AliasElement.toOpenAlias(): ContentOpenHandler.OpenAlias {
        // A blank or missing `aliasOrId` is rejected through `requireNotBlank` with the
        // `NoAliasMessage` text. A missing alignment falls back to TOP_LEFT.
        val alias = requireNotBlank(aliasOrId, NoAliasMessage)
        return ContentOpenHandler.OpenAlias(
            alias,
            alignment?.let { toContentAlignment(it) } ?: ContentOpenHandler.ContentElementAlignment.TOP_LEFT
        )
    }

    private fun OpenElement.toOpenTarget(
        validIssueIds: List<String>
    ): ContentOpenHandler.OpenTarget? {
        // A target is built only for an id that survived filtering. A target naming a dropped or
        // unknown issue becomes null, so the open goes ahead without a target instead of failing.
        return if (!issueId.isNullOrBlank() && validIssueIds.contains(issueId)) {
            ContentOpenHandler.OpenTarget(issueId, position?.toOpenPosition())
        } else {
            null
        }
    }

    private fun PositionParams.toOpenPosition(): ContentOpenHandler.OpenPosition {
        return ContentOpenHandler.OpenPosition(
            pageIndex, pageId, scrollPosition, alias?.toOpenAlias()
        )
    }

    private suspend fun filteredIssues(
        issueIds: List<String>,
        params: ContentParams
    ): List<Issue> {
        // Branch order matters: `localOnly` reads the database even when online, offline reads the
        // database, and only the online case fetches remotely.
        return when {
            params.localOnly -> loadFromDatabase(issueIds)
            !connectivityService.isConnected() -> {
                val issues = loadFromDatabase(issueIds)
                // Connectivity is checked again after the database read. If it returned meanwhile,
                // the empty list is passed on and `open` reports NO_ISSUES_FOUND instead of an
                // offline error.
                if (issues.isEmpty() && !connectivityService.isConnected()) {
                    throw OfflineException()
                }
                issues
            }

            else -> {
                try {
                    downloadableIssueService.fetchIssues(issueIds).await()
                } catch (throwable: Exception) {
                    // `OfflineException` is rethrown so the caller sees the offline state. Any
                    // other fetch failure is logged as a warning and answered from local issues.
                    if (throwable is OfflineException) {
                        throw throwable
                    }
                    logger.warn(throwable, FallbackErrorMessage(throwable))
                    loadFromDatabase(issueIds)
                }
            }
        }
    }

    private suspend fun loadFromDatabase(issueIds: List<String>): List<Issue> {
        // Drops ids with no stored record, records with empty contents, and unavailable
        // `CatalogEntry` records. Results follow the order of `issueIds`; for example, [a, b, c]
        // where b has no contents gives [a, c].
        return issueIds.mapNotNull {
            when (val downloadedIssue = downloadableIssueService.findIssue(it).awaitSingleOrNull()) {
                is CatalogIssue -> if (downloadedIssue.contents.isNotEmpty()) downloadedIssue else null
                is CatalogEntry -> if (downloadedIssue.isAvailable && downloadedIssue.contents.isNotEmpty()) downloadedIssue else null
                else -> null
            }
        }
    }

    /**
     * Method to access the API through JavaScript.
     *
     * @param callbackId `String` identifier of the JavaScript callback to return to
     * @param params parameters to open the content
     */
    @Suppress("unused")
    @JavascriptInterface
    fun open(callbackId: String, params: String?) {
        launchForResult(scope, callbackId) {
            val parsedParams = try {
                // Malformed JSON is reported to the parse error handler and becomes null. It then
                // fails at `requireNotNull` with the `NoParamsMessage` text, as a null params
                // string does, since Gson returns null for null input.
                JsonUtils.gson.fromJson(params, ContentParams::class.java)
            } catch (e: JsonSyntaxException) {
                JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
                null
            }
            val contentParams = requireNotNull(parsedParams, NoParamsMessage)
            val paramsIssueIds = requireNonBlankList(contentParams.issueIds, NoIssueIdsMessage)
            val filteredIssuesWithDownloadableIssues = filteredIssues(paramsIssueIds, contentParams)
            // An empty selection is logged and thrown as a `JavascriptApiException` with code
            // NO_ISSUES_FOUND, so nothing is opened.
            if (filteredIssuesWithDownloadableIssues.isEmpty()) {
                val exception = JavascriptApiException("NO_ISSUES_FOUND")
                logger.error(exception, NoIssuesLeftMessage)
                throw exception
            }
            val filteredValidIssueIds =
                filteredIssuesWithDownloadableIssues.map { it.id }
            // Filters the requested list rather than the fetched one, keeping the caller's order.
            // For example, a request of [x, y, z] with [z, x] returned gives [x, z].
            val validIssueIds = paramsIssueIds.filter { filteredValidIssueIds.contains(it) }
            val issuesInfo = Bundle()
            val channelIssuesCount =
                filteredIssuesWithDownloadableIssues.count { it.isChannelIssue() }
            // A single channel issue among the results is enough to choose the channel presenter
            // for the whole set.
            if (channelIssuesCount > 0) {
                issuesInfo.putString(
                    "content_presenter",
                    "ChannelContentPresenter"
                )
            } else {
                issuesInfo.putString(
                    "content_presenter",
                    "KioskContentPresenter"
                )
            }
            // With a config, display mode defaults to EMBEDDED and the master action bar to
            // visible. The detail action bar is visible only in MODAL mode. Without a config, only
            // EMBEDDED is stored and no action bar override is added.
            contentParams.config?.also { configParams ->
                val displayMode = configParams.displayMode ?: DisplayMode.EMBEDDED
                issuesInfo.putString("display_mode", displayMode.name)
                val showActionBar = configParams.showActionBar ?: true
                issuesInfo.putParcelable(
                    "config_action_bar_override",
                    ActionBarOverride(
                        masterVisible = showActionBar,
                        detailVisible = displayMode == DisplayMode.MODAL
                    )
                )
            } ?: run {
                issuesInfo.putString(
                    "display_mode",
                    DisplayMode.EMBEDDED.name
                )
            }
            // The target is resolved against the same `validIssueIds` list that is passed here, so
            // it can only name an issue being opened.
            kioskContext.openContent(
                ContentOpenHandler.OpenParams(
                    validIssueIds,
                    contentParams.openElement?.toOpenTarget(validIssueIds)
                ),
                issuesInfo
            )
        }
    }

    /**
     * Provides the `logger` used for the fallback warning and the no-issues error.
     */
    companion object : KLogging()
}
