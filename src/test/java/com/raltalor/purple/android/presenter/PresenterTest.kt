/*
 * Covers opening issues from the kiosk page into PresenterActivity and the issue pager it hosts. A
 * catalog of five local issues is seeded for each test instance. Tests call the content bridge or
 * build presenter activities through the presenter helper, then poll with waitFor, which drains
 * the main looper between short sleeps. Some tests also start the stub server to fetch remote
 * issues, replace the RxJava IO scheduler, or read the scripts captured by the recording web view
 * shadow.
 */
package com.raltalor.purple.android.presenter

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.R
import com.raltalor.purple.android.bookmarks.RecordingShadowWebView
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogProperty
import com.raltalor.purple.android.content.IssueInstallState
import com.raltalor.purple.android.kiosk.ContentOpenHandler.OpenParams
import com.raltalor.purple.android.kiosk.ContentOpenHandler.OpenPosition
import com.raltalor.purple.android.kiosk.ContentOpenHandler.OpenTarget
import com.raltalor.purple.android.kiosk.purple.model.IssuePublication
import com.raltalor.purple.android.kiosk.purple.model.PackageSourceEntry
import com.raltalor.purple.android.presentation.PresenterActivity
import com.raltalor.purple.android.presenter.storytelling.IssuePagerFragment
import com.raltalor.purple.android.presenter.storytelling.PageSelectedEvent
import com.raltalor.purple.android.ui.ActionBarOverride
import com.raltalor.purple.android.ui.PurpleKioskActivity
import com.raltalor.purple.android.ui.web.DisplayMode
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.android.ui.web.bookmark.BookmarkJavaScriptInterface
import com.raltalor.purple.android.ui.web.content.ContentJavaScriptInterface
import com.raltalor.purple.stub.StubServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class PresenterTest {

    private val app = RuntimeEnvironment.getApplication() as PurpleApplication

    /**
     * Seeds issues a, b and c, the channel issue ch and an issue with no contents; the writes run
     * on a separate thread that is joined, so they finish before the test body starts and stay off
     * the main thread.
     */
    init {
        Thread {
            val database = app.catalogDatabase
            listOf("a", "b", "c").forEach { database.catalogDao().saveIssue(issue(it)) }
            database.catalogDao().saveIssue(issue("ch", CatalogProperty("channel", "true")))
            database.catalogDao().saveIssue(issue("empty").copy(contents = emptyList()))
        }.apply { start() }.join()
    }

    /**
     * Restores the RxJava scheduler hooks that the pager test replaces, so later tests use the
     * normal schedulers.
     */
    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun contentBridgeOpensRequestedIssuesInPresenter() {
        val kiosk = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        val web = kiosk.supportFragmentManager.fragments.single() as WebFragment
        val bridge = web.bridges["content"] as ContentJavaScriptInterface
        val scripts = scripts(web)

        // Of b, x, empty and a, the assertions show that unknown x and content-less empty are
        // dropped and the rest keep their order, giving b then a; the open element targets page
        // index 1 of a.
        bridge.open("1", """{"issueIds":["b","x","empty","a"],"localOnly":true,"config":{"displayMode":"MODAL","showActionBar":false},
            "openElement":{"issueId":"a","position":{"pageIndex":1}}}""")
        val intent = waitFor { shadowOf(kiosk).nextStartedActivity }
        assertEquals(PresenterActivity::class.java.name, intent.component!!.className)
        val params = intent.getParcelableExtra<OpenParams>("open_params")!!
        assertEquals(listOf("b", "a"), params.issueIds)
        assertEquals("a" to 1, params.target!!.issueId to params.target!!.position!!.pageIndex)
        assertEquals("MODAL", intent.getStringExtra("display_mode"))
        assertEquals("KioskContentPresenter", intent.getStringExtra("content_presenter"))
        val override = intent.getParcelableExtra<ActionBarOverride>("config_action_bar_override")!!
        // With showActionBar set to false, the master action bar is hidden but the detail one
        // stays visible.
        assertEquals(false to true, override.masterVisible to override.detailVisible)
        // The page's callback for request 1 must receive true once the presenter has been started.
        waitFor { scripts.find { it.startsWith("window.purple._callCallbackWithResult('1', true)") } }

        // With the channel issue first, the channel presenter is chosen instead of the kiosk one.
        bridge.open("2", """{"issueIds":["ch","a"],"localOnly":true}""")
        assertEquals("ChannelContentPresenter", waitFor { shadowOf(kiosk).nextStartedActivity }.getStringExtra("content_presenter"))

        // Null params, an empty id list and ids with nothing usable each produce their own error
        // code on the page callback.
        bridge.open("3", null)
        waitFor { scripts.find { it.contains("'3', {\"code\":\"ILLEGAL_ARGUMENTS\",\"message\":\"No valid params provided\"}") } }
        bridge.open("4", """{"issueIds":[]}""")
        waitFor { scripts.find { it.contains("'4', {\"code\":\"ILLEGAL_ARGUMENTS\",\"message\":\"No valid issueIds provided\"}") } }
        bridge.open("5", """{"issueIds":["x", "empty"],"localOnly":true}""")
        waitFor { scripts.find { it.contains("'5', {\"code\":\"NO_ISSUES_FOUND\"}") } }
        // Without localOnly, ids are looked up on the stub server: w3 and w1 are found there, and
        // x is dropped.
        StubServer.start()
        bridge.open("7", """{"issueIds":["w3","x","w1"]}""")
        assertEquals(listOf("w3", "w1"), waitFor { shadowOf(kiosk).nextStartedActivity }.getParcelableExtra<OpenParams>("open_params")!!.issueIds)
        // With no active network, the remote lookup fails with a NETWORK error.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        bridge.open("6", """{"issueIds":["x"]}""")
        waitFor { scripts.find { it.contains("'6', {\"code\":\"NETWORK\"") } }
    }

    @Test
    fun pagerShowsIssuesAndKeepsCurrentOneAcrossRecreation() {
        val gate = CountDownLatch(1)
        val io = Executors.newSingleThreadExecutor()
        // Every IO task waits on the gate, so the pager can be checked in its loading state before
        // any issue arrives.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { io.execute { gate.await(); it.run() } } }
        val controller = presenter(listOf("a", "b", "c"), OpenTarget("b", OpenPosition(1, null, null, null)))
        var pager = pager(controller)
        assertTrue(pager.requireView().findViewById<android.view.View>(R.id.loading_spinner)!!.isShown)
        assertEquals(emptyMap<String, String>(), pager.getTrackingParams())
        gate.countDown()
        waitFor<Any> { pager.issues.takeIf { it.isNotEmpty() } }
        assertFalse(pager.requireView().findViewById<android.view.View>(R.id.loading_spinner)!!.isShown)
        assertEquals(listOf("a", "b", "c"), pager.issues.map { it.id })
        // Page 1 is b's index in a, b, c, and the open position's page index 1 reaches the story
        // fragment.
        assertEquals(1, pager.currentPage)
        assertEquals(1, pager.issueAdapter.currentFragment.currentPage)
        assertEquals("Pub", pager.getTrackingParams()["PUBLICATION_NAME"])

        val events = mutableListOf<PageSelectedEvent>()
        // With an unconfined dispatcher the collector runs inline, so the event from selectPage is
        // already in the list when the scope is cancelled.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { pager.events.collect { events += it } }
        pager.selectPage(2)
        scope.cancel()
        assertEquals(listOf(PageSelectedEvent(2)), events)

        // The selected page 2 must survive activity recreation.
        controller.recreate()
        idle()
        pager = pager(controller)
        assertEquals(2, pager.currentPage)

        // An activity whose only id is unknown finds no issue and finishes itself.
        val empty = presenter(listOf("x"), null)
        waitFor { empty.get().isFinishing.takeIf { it } }
    }

    @Test
    fun actionUrlsMoveThePagerWhileResumed() {
        val controller = presenter(listOf("a", "b", "c"), null)
        val pager = loadedPager(controller)
        val urls = app.actionUrlManager
        // Starting at page 0, previousIssue is handled but stays at 0; nextIssue at the last page
        // stays at 2, and an unknown issue id is handled without moving the pager.
        assertTrue(urls.handleActionUrl("pkapp:action/previousIssue"))
        assertEquals(0, pager.currentPage)
        assertTrue(urls.handleActionUrl("pkapp:action/openIssueInPager/c"))
        assertEquals(2, pager.currentPage)
        assertTrue(urls.handleActionUrl("pkapp:action/nextIssue"))
        assertEquals(2, pager.currentPage)
        assertTrue(urls.handleActionUrl("pkapp:action/openIssueInPager/unknown"))
        assertEquals(2, pager.currentPage)
        urls.handleActionUrl("pkapp:action/previousIssue")
        assertEquals(1, pager.currentPage)

        // A presented child fragment goes on the pager's back stack, and presentCurrentIssue pops
        // it back to the issue.
        pager.presentFragment(Fragment())
        idle()
        assertEquals(1, pager.childFragmentManager.backStackEntryCount)
        assertTrue(urls.handleActionUrl("pkapp:action/presentCurrentIssue"))
        idle()
        assertEquals(0, pager.childFragmentManager.backStackEntryCount)

        // Once paused, the pager no longer handles action URLs, so handleActionUrl returns false.
        controller.pause()
        assertFalse(urls.handleActionUrl("pkapp:action/nextIssue"))
    }

    @Test
    fun actionBarConfigFollowsModeAndOverride() {
        val extras = Bundle().apply { putParcelable("config_action_bar_override", ActionBarOverride(false, true)) }
        val controller = presenter(listOf("a"), null, extras)
        val pager = loadedPager(controller)
        var config = pager.getActionBarConfig()!!
        // The override hides the master bar and shows the detail bar; without MODAL the config is
        // not modal, and the support action bar stays hidden.
        assertEquals(listOf(false, true, true, false), listOf(config.masterVisible, config.detailVisible, config.isActionBarEnabled, config.isModal))
        assertFalse(controller.get().supportActionBar!!.isShowing)

        // The channel presenter shows the master bar and hides the detail bar.
        config = loadedPager(presenter(listOf("ch"), null, Bundle().apply { putString("content_presenter", "ChannelContentPresenter") }))
            .getActionBarConfig()!!
        assertEquals(listOf(true, false, true), listOf(config.masterVisible, config.detailVisible, config.isActionBarEnabled))

        pager.presentFragment(Fragment())
        pager.presentFragment(DialogFragment())
        idle()
        // While a child fragment is presented, the pager reports no action bar config, and the
        // dialog is tagged with its simple class name.
        assertNull(pager.getActionBarConfig())
        assertEquals(DisplayMode.EMBEDDED, pager.displayMode)
        assertTrue(pager.childFragmentManager.findFragmentByTag("DialogFragment") is DialogFragment)
        // After one pop, the config driven by the override, with the master bar hidden, is
        // reported again.
        pager.popChildFragment()
        idle()
        assertEquals(false, pager.getActionBarConfig()?.masterVisible)
    }

    @Test
    fun bookmarkFromPresenterPageTakesIssuePageAndScreenshot() {
        val pager = loadedPager(presenter(listOf("a", "b"), OpenTarget("b", OpenPosition(1, null, null, null))))
        val story = pager.issueAdapter.currentFragment
        // The story fragment's web fragment is polled for, since it appears only after the page
        // loads.
        val web = waitFor { story.childFragmentManager.fragments.firstOrNull() as? WebFragment }
        (web.bridges["bookmarks"] as BookmarkJavaScriptInterface).createBookmark("1", """{"title":"T","description":"D"}""")
        waitFor { scripts(web).find { it.startsWith("window.purple._callCallbackWithResult('1', {") } }

        val stored = runBlocking(Dispatchers.IO) { app.bookmarkManager.getAllBookmarks() }.single()
        // Page index 1 of b is page id b-2 with label 2, and the sharing URL is that page's
        // package source URL; the other fields come from the seeded issue and the kiosk presenter.
        assertEquals(
            listOf("b", "b-2", 1, "2", "Issue b", "KioskContentPresenter", "ISSUE", true, "Issue b", "http://localhost/b/2.html"),
            with(stored) { listOf(issueId, pageId, page, pageLabel, contentName, presenter, issueType, sharingEnabled, sharingText, sharingUrl) }
        )
        // A screenshot of the page must be saved as a non-empty thumbnail file.
        assertTrue(java.io.File(stored.thumbnailPath).length() > 0)
    }

    @Test
    fun issueNotDownloadedIsFetchedAndShowsItsInstalledPage() {
        StubServer.start()
        val kiosk = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        ((kiosk.supportFragmentManager.fragments.single() as WebFragment).bridges["content"] as ContentJavaScriptInterface)
            .open("1", """{"issueIds":["m1","w2"]}""")
        // The presenter is built from the intent that the content bridge started.
        val pager = loadedPager(Robolectric.buildActivity(PresenterActivity::class.java, waitFor { shadowOf(kiosk).nextStartedActivity }).setup())
        // Once fetched, the first issue, m1, is shown from its installed content path.
        waitFor { shownUrl(pager)?.takeIf { it.endsWith("/content/catalog_m1/m1/index.html") } }
        assertNull(pager.loadPage()!!.sharing)
        pager.selectPage(1)
        idle()
        // After w2's page is selected, w2's install state is still NOT_INSTALLED.
        assertEquals(IssueInstallState.NOT_INSTALLED, app.kioskNavigator.getIssueState("catalog:w2", 1).installState)
    }

    @Test
    fun issueOpenedAtAPageShowsItAndReopensThereWhenLeft() {
        StubServer.start()
        app.catalogRepository.fetchIssues(listOf("m1")).blockingGet()
        // Page index 2 is the third page, whose content lives under m1-3.
        val first = presenter(listOf("m1"), OpenTarget("m1", OpenPosition(2, null, null, null)))
        waitFor { shownUrl(pager(first))?.takeIf { it.endsWith("/m1-3/index.html") } }
        first.pause().stop().destroy()
        // Reopened without a target, the issue returns to the page it was left on, and m1 is
        // stored as the last opened content.
        val again = pager(presenter(listOf("m1"), null))
        waitFor { shownUrl(again)?.takeIf { it.endsWith("/m1-3/index.html") } }
        assertEquals("catalog:m1", app.bookmarkStore.observeLastContentId().blockingGet().get())
    }

    @Test
    fun unreadableSoftBookmarkIsLoggedAndTheIssueStartsAtItsFirstPage() {
        // A one-byte soft bookmark cannot be deserialized; stderr is captured to check the logged
        // message and is restored in finally, even if the test fails.
        app.bookmarkStore.putSoftBookmark("Issue a", byteArrayOf(1))
        val log = ByteArrayOutputStream()
        val err = System.err
        System.setErr(PrintStream(log, true))
        try {
            val pager = loadedPager(presenter(listOf("a"), null))
            assertEquals(0, waitFor { pager.issueAdapter.currentFragment }.currentPage)
        } finally {
            System.setErr(err)
        }
        assertTrue(log.toString().contains("Could not deserialize soft-bookmark"))
    }

    /**
     * Returns the last URL loaded by the current story's single web fragment, or null while any
     * link in that chain is missing.
     */
    private fun shownUrl(pager: IssuePagerFragment) =
        (pager.issueAdapter.currentFragment?.childFragmentManager?.fragments?.singleOrNull() as? WebFragment)?.webView?.let { shadowOf(it).lastLoadedUrl }

    private fun presenter(ids: List<String>, target: OpenTarget?, extras: Bundle = Bundle()): ActivityController<PresenterActivity> {
        // Extras are added before open_params, so open_params always comes from ids and target,
        // even if extras holds that key.
        val intent = Intent(app, PresenterActivity::class.java).putExtras(extras).putExtra("open_params", OpenParams(ids, target))
        return Robolectric.buildActivity(PresenterActivity::class.java, intent).setup()
    }

    private fun pager(controller: ActivityController<PresenterActivity>) =
        controller.get().supportFragmentManager.findFragmentById(R.id.presenter_container) as IssuePagerFragment

    private fun loadedPager(controller: ActivityController<PresenterActivity>) =
        pager(controller).also { pager -> waitFor<Any> { pager.issues.takeIf { it.isNotEmpty() } } }

    companion object {
        fun scripts(web: WebFragment) = Shadow.extract<RecordingShadowWebView>(web.webView).scripts

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Returns the first non-null value, draining the main looper before each try and sleeping
         * 10 ms after each miss; 500 misses, over five seconds, fail the test.
         */
        fun <T> waitFor(value: () -> T?): T {
            repeat(500) {
                idle()
                value()?.let { return it }
                Thread.sleep(10)
            }
            throw AssertionError("timed out")
        }

        fun issue(id: String, vararg properties: CatalogProperty) = CatalogIssue(
            id, 1, "Issue $id", null, null, null, null, null, null, false, null, null, null, null, null, false, false,
            IssuePublication("pub", "Pub"), emptyList(), emptyList(), false, false,
            listOf(PackageSourceEntry("$id-1", "http://localhost/$id/1.html", 1), PackageSourceEntry("$id-2", "http://localhost/$id/2.html", 1)),
            emptyList(), properties.toList(), null
        )
    }
}
