/*
 * Contract for the presenter that hosts content fragments. It exposes the loaded issues, the
 * current page and a flow of page-selection events. It answers queries for the current issue, the
 * current page and a screenshot, and it takes a fragment to present and a page to select.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.graphics.Bitmap
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.kiosk.purple.model.Issue
import com.raltalor.purple.android.ui.web.DisplayMode
import kotlinx.coroutines.flow.Flow

interface ContentPresenter {

    fun loadIssue(): PresentedIssue?

    fun loadPage(): PresentedPage?

    fun presenterInfo(): PresenterInfo

    fun createScreenshot(): Bitmap?

    val displayMode: DisplayMode

    val issues: List<Issue>

    val currentPage: Int

    val events: Flow<PageSelectedEvent>

    val isArticleNavigationEnabled: Boolean

    fun presentFragment(fragment: Fragment)

    fun selectPage(page: Int)

    class PresentedIssue(val id: String, val name: String?)

    /**
     * Every field may be null. pageIndex is zero-based and pageLabel is for display, so
     * StorytellingFragment gives the first page 0 and "1".
     */
    class PresentedPage(
        val id: String?,
        val alias: String?,
        val pageIndex: Int?,
        val pageLabel: String?,
        val sharing: Sharing?
    )

    class Sharing(val text: String?, val externalUrl: String?)

    class PresenterInfo(val presenterName: String)
}
