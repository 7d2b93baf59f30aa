/*
 * Shows one issue's content pages one at a time inside a child WebFragment and tracks the
 * zero-based current page. The page comes from saved instance state, or else from the issue's soft
 * bookmark. It is written back to the bookmark store on every page change and on pause. Until the
 * issue is installed, pages load blank; a subscription made with the view reloads the current page
 * once the issue reaches INSTALLED. The arguments bundle built by newInstance is the only source
 * of the issue's ids, title and page lists.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.R
import com.raltalor.purple.android.bookmarks.BookmarkStore
import com.raltalor.purple.android.catalog.db.catalog.CatalogEntry
import com.raltalor.purple.android.content.IssueInstallState
import com.raltalor.purple.android.kiosk.ContentOpenHandler
import com.raltalor.purple.android.kiosk.purple.model.Issue
import com.raltalor.purple.android.kiosk.purple.model.IssueIds
import com.raltalor.purple.android.presentation.PresenterActivity
import com.raltalor.purple.android.ui.ContentFragment
import com.raltalor.purple.android.ui.web.WebFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import mu.KLogging
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

/**
 * One issue in the pager: its content pages, one at a time, in a [WebFragment].
 */
class StorytellingFragment : ContentFragment() {

    /**
     * Zero-based index into pageUrls and pageIds. Only onCreate's restore and goToPage change it,
     * and goToPage rejects out-of-range values.
     */
    var currentPage = 0
        private set

    /**
     * Rebuilt from the arguments on every access; newInstance fills the kiosk and issue ids from
     * the issue's reference.
     */
    val issueReference: IssueIds
        get() = IssueIds.of(requireArguments().getString(ARG_KIOSK_ID), requireArguments().getString(ARG_ISSUE_ID))

    /**
     * Page ids in the same order as pageUrls, so one index addresses both. The !! requires
     * arguments built by newInstance.
     */
    val pageIds: List<String>
        get() = requireArguments().getStringArrayList(ARG_PAGE_IDS)!!

    val pageUrls: List<String>
        get() = requireArguments().getStringArrayList(ARG_PAGE_URLS)!!

    /**
     * Null before the fragment is added and while no WebFragment sits in the content container, so
     * callers use safe calls.
     */
    private val webFragment: WebFragment?
        get() = if (isAdded) childFragmentManager.findFragmentById(R.id.storytelling_content) as? WebFragment else null

    /**
     * Requires the host to be a PresenterActivity; with any other host the cast throws.
     */
    private val bookmarkStore: BookmarkStore
        get() = (requireActivity() as PresenterActivity).presenterContext.bookmarkStore

    /**
     * The issue's name, set only for catalog entries. It keys the soft bookmark, so a null title
     * turns bookmark reading and writing off.
     */
    private val contentName: String?
        get() = requireArguments().getString(ARG_TITLE)

    /**
     * Made in onViewCreated and disposed in onDestroyView, so it lives as long as the view does.
     */
    private var installed: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The let block yields Unit, so the soft bookmark is read only when there is no saved
        // state. A bookmark outside the page range leaves the page at 0: with five pages, a stored
        // 7 only logs a warning. No view exists yet, so goToPage here just sets the page and
        // rewrites the bookmark.
        savedInstanceState?.let { currentPage = it.getInt(STATE_PAGE) } ?: softBookmark()?.let { goToPage(it) }
    }

    /**
     * The container gets the storytelling_content id, which webFragment uses to find the child.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply { id = R.id.storytelling_content }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child manager has already restored the WebFragment, so one is added
        // only when none exists. An issue with no pages gets no WebFragment at all.
        if (webFragment == null && currentPage in pageUrls.indices) {
            childFragmentManager.beginTransaction()
                .add(R.id.storytelling_content, WebFragment.newInstance(pageUrl(currentPage)))
                .commit()
        }
        // Every INSTALLED state reloads the current page, so a page first shown blank switches to
        // the local content. The filter drops all other states. Delivery moves to the main thread
        // because loading touches the WebView.
        installed = (requireContext().applicationContext as PurpleApplication).kioskNavigator.observeIssueState(issueReference, null)
            .filter { it.installState == IssueInstallState.INSTALLED }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { goToPage(currentPage) }
    }

    override fun onResume() {
        super.onResume()
        // Marks this issue's content id as the last content shown, each time the fragment comes to
        // the front.
        bookmarkStore.setLastContentId(requireArguments().getString(ARG_CONTENT_ID)!!).subscribe()
    }

    override fun onPause() {
        // Saves the page before the base class pauses, so leaving the screen keeps the reading
        // position even when the page never changed.
        keepSoftBookmark()
        super.onPause()
    }

    override fun onDestroyView() {
        installed?.dispose()
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved separately from the soft bookmark, so recreation restores the exact page even when
        // the title is null and no bookmark exists.
        outState.putInt(STATE_PAGE, currentPage)
    }

    /**
     * The page is set before the context check, so a detached fragment still keeps it. With a
     * context, the bookmark is rewritten and the WebView, if one exists, loads the resolved local
     * URL.
     */
    fun goToPage(index: Int) {
        if (index !in pageUrls.indices) {
            logger.warn(PageIndexNotFoundMessage(index))
            return
        }
        currentPage = index
        val app = context?.applicationContext as? PurpleApplication ?: return
        keepSoftBookmark()
        webFragment?.webView?.loadUrl(WebFragment.resolveUrl(app.baseUrl, pageUrl(index)))
    }

    /**
     * The page from the issue's downloaded content where it is installed, else a blank page until it is.
     */
    private fun pageUrl(index: Int): String {
        val app = requireContext().applicationContext as PurpleApplication
        // A null from localPageUrl becomes about:blank, which the install subscription later
        // replaces. The !! relies on newInstance setting the content id.
        return app.kioskNavigator.localPageUrl(requireArguments().getString(ARG_CONTENT_ID)!!, pageUrls[index]) ?: "about:blank"
    }

    /**
     * The page kept as the issue's soft bookmark under its content name; an unreadable one is logged and ignored.
     */
    private fun softBookmark(): Int? = try {
        // A bookmark is four bytes holding a big-endian int, the form keepSoftBookmark writes.
        // Fewer bytes raise EOFException, an IOException, so a truncated value is logged and gives
        // null. A missing title or missing bookmark also gives null.
        contentName?.let { bookmarkStore.getSoftBookmark(it) }?.let { DataInputStream(it.inputStream()).readInt() }
    } catch (e: IOException) {
        logger.warn(SoftBookmarkDeserializeErrorMessage(e))
        null
    }

    private fun keepSoftBookmark() {
        // DataOutputStream writes straight into the byte stream without buffering, so toByteArray
        // sees all four bytes without a flush: page 2 becomes 00 00 00 02.
        val state = ByteArrayOutputStream().apply { DataOutputStream(this).writeInt(currentPage) }.toByteArray()
        contentName?.let { bookmarkStore.putSoftBookmark(it, state) }
    }

    /**
     * Describes the current page: its id, plus its URL where the index is valid, else null. The
     * index is zero-based and the label one-based, so page 0 reads "1". Sharing, with the title as
     * text, is offered only for URLs that do not end in .zip, and alias is always null.
     */
    fun presentedPage() = ContentPresenter.PresentedPage(
        pageIds.getOrNull(currentPage), null, currentPage, (currentPage + 1).toString(),
        pageUrls.getOrNull(currentPage)?.takeUnless { it.endsWith(".zip") }?.let { ContentPresenter.Sharing(contentName, it) }
    )

    fun onPagerScrolled() {
    }

    fun handleIntent(intent: Intent) {
        // Only an intent whose open params name a target page index moves the page; goToPage logs
        // an index that is out of range.
        intent.getParcelableExtra<ContentOpenHandler.OpenParams>("open_params")?.target?.position?.pageIndex?.let { goToPage(it) }
    }

    /**
     * Navigation needs at least two pages, so a one-page issue reports false.
     */
    fun isNavigationEnabled() = pageUrls.size > 1

    /**
     * PAGE is one-based, like the label in presentedPage, and a missing issue id becomes an empty
     * CONTENT_ID.
     */
    fun getContentTrackingParams(): Map<String, String> =
        mapOf("CONTENT_ID" to requireArguments().getString(ARG_ISSUE_ID).orEmpty(), "PAGE" to (currentPage + 1).toString())

    companion object : KLogging() {
        private const val ARG_KIOSK_ID = "kiosk_id"
        private const val ARG_ISSUE_ID = "issue_id"
        private const val ARG_CONTENT_ID = "content_id"
        private const val ARG_TITLE = "title"
        private const val ARG_PAGE_IDS = "page_ids"
        private const val ARG_PAGE_URLS = "page_urls"
        private const val STATE_PAGE = "STATE_PAGE"

        // Puts everything into arguments so the system can recreate the fragment. Page ids and
        // URLs are mapped from the same packageSourceEntries list, which keeps their indices
        // aligned. The title is set only when the issue is a CatalogEntry.
        fun newInstance(issue: Issue) = StorytellingFragment().apply {
            arguments = bundleOf(
                ARG_KIOSK_ID to issue.reference.kioskId,
                ARG_ISSUE_ID to issue.reference.issueId,
                ARG_CONTENT_ID to issue.issueId,
                ARG_TITLE to (issue as? CatalogEntry)?.name,
                ARG_PAGE_IDS to ArrayList(issue.packageSourceEntries.map { it.id }),
                ARG_PAGE_URLS to ArrayList(issue.packageSourceEntries.map { it.url })
            )
        }
    }
}
