/*
 * Robolectric tests of bookmarks, both through the JavaScript bridge registered as bookmarks and
 * through the bookmark manager and store directly. A shadow web view records every evaluated
 * script. reply() searches that record for the callback call with a given id, polling with
 * await(). await() idles the main looper and sleeps until a condition holds or ten seconds pass.
 * Tracking is read from the Airship analytics events and the named user's app tags.
 */
package com.raltalor.purple.android.bookmarks

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.R
import com.raltalor.purple.android.StartTest
import com.raltalor.purple.android.consent.ConsentStatus
import com.raltalor.purple.android.tracking.TrackingManager
import com.raltalor.purple.android.ui.PurpleKioskActivity
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.android.ui.web.bookmark.BookmarkJavaScriptInterface
import com.urbanairship.UAirship
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the bridge evaluates, as a reply is followed by the callback's deletion. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    /**
     * A copy-on-write list lets await() read it while scripts are being added.
     */
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Delegates to the normal shadow, so the web view behaves as it would without recording.
        super.evaluateJavascript(script, callback)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class BookmarksTest {

    private val app = RuntimeEnvironment.getApplication() as PurpleApplication
    private lateinit var webView: WebView
    private lateinit var bridge: BookmarkJavaScriptInterface
    /**
     * Recomputed on each read, keeping only the event names that start with bookmark.
     */
    private val events get() = UAirship.shared().analytics.events.map { it.eventName }.filter { it.startsWith("bookmark") }

    @Before
    fun setUp() {
        // Airship consent is granted first and earlier events are cleared, so each test sees only
        // its own bookmark events.
        app.consentManagementPlatform.setConsentStatus(app.getString(R.string.cmp_vendor_id_airship), ConsentStatus.GRANTED)
        UAirship.shared().analytics.events.clear()
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.fragments.single() as WebFragment
        webView = fragment.webView!!
        // The bridge object the fragment registered under the name bookmarks.
        bridge = shadowOf(webView).getJavascriptInterface("bookmarks") as BookmarkJavaScriptInterface
    }

    /** The bridge's reply to [callbackId]: "ok" with the result JSON, or "error" with the error payload. */
    private fun reply(callbackId: String): Pair<String, JsonObject?> {
        val shadow = Shadow.extract<RecordingShadowWebView>(webView)
        // Matches, for example, window.purple._callCallbackWithResult('c1', {...});. Group 1 tells
        // a result from an error, and group 2 holds the JSON, empty when there is no argument.
        // Callback ids go into the regex as they are, so they must contain no regex characters;
        // the ids used here are plain.
        val pattern = Regex("""window\.purple\._callCallbackWith(Result|Error)\('$callbackId'(?:, (.*))?\);""")
        await {
            shadow.scripts.any { pattern.matches(it) }
        }
        val match = shadow.scripts.firstNotNullOf { pattern.matchEntire(it) }
        // A reply without a payload, such as a delete's, gives null.
        val json = match.groupValues[2].takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(it).asJsonObject }
        return (if (match.groupValues[1] == "Result") "ok" else "error") to json
    }

    /**
     * Polls for up to ten seconds, failing with timed out. Each round idles the main looper so
     * posted work runs, then sleeps 10 ms so background work can go on.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Calls createBookmark with the raw params and returns the code from the error reply, failing
     * if the reply is a result.
     */
    private fun errorCode(callbackId: String, params: String?): String {
        bridge.createBookmark(callbackId, params)
        val (kind, payload) = reply(callbackId)
        assertEquals("error", kind)
        return payload!!["code"].asString
    }

    /**
     * A tiny 4 by 4 ARGB bitmap, enough for the manager to write a thumbnail file.
     */
    private fun screenshot() = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)

    /**
     * A new bookmark from the manager with its issue, page and a title such as Page 2.
     */
    private fun newBookmark(issueId: String, page: Int) = app.bookmarkManager.newBookmark().apply {
        this.issueId = issueId
        this.page = page
        title = "Page $page"
    }

    /**
     * Runs suspend manager calls on the IO dispatcher and blocks the test thread until they
     * finish.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun createBookmarkStoresParamsAndRepliesWithTheBookmark() {
        bridge.createBookmark(
            "c1", """{"title":"Tides","description":"Coast","issueId":"issue-1","issueType":"ARTICLE",
            "thumbnailPath":"https://cdn.example/t.png","sharingEnabled":true,"sharingText":"Read",
            "sharingURL":"https://example.com/a","customData":{"k":"v"}}"""
        )
        val (kind, result) = reply("c1")
        assertEquals("ok", kind)
        val item = result!!["bookmark"].asJsonObject
        assertEquals("Tides", item["title"].asString)
        assertEquals("Coast", item["description"].asString)
        assertEquals("ARTICLE", item["issueType"].asString)
        // The presenter name comes from the bridge, not from the params.
        assertEquals("ChannelContentPresenter", item["presenterName"].asString)
        assertEquals("v", item["customData"].asJsonObject["k"].asString)

        // The bridge stored exactly one row, with the id it returned and the sharing fields it
        // read.
        val stored = io { app.bookmarkManager.getAllBookmarks() }.single()
        assertEquals(item["id"].asString, stored.id)
        assertEquals("issue-1", stored.issueId)
        assertEquals("https://cdn.example/t.png", stored.thumbnailPath)
        assertTrue(stored.sharingEnabled)
        assertEquals("Read", stored.sharingText)
        assertEquals("https://example.com/a", stored.sharingUrl)
        // the bridge skips tracking; the manager's own call tracks
        assertFalse("bookmark_added" in events)
        io { app.bookmarkManager.createBookmark(newBookmark("issue-2", 1)) }
        assertEquals(listOf("bookmark_added"), events)

        // Null params and malformed JSON are rejected the same way.
        assertEquals("ILLEGAL_ARGUMENTS", errorCode("e1", null))
        assertEquals("ILLEGAL_ARGUMENTS", errorCode("e2", "{not json"))
        // Each of the next four drops one of description, title, issueId or issueType.
        assertEquals("ILLEGAL_ARGUMENTS", errorCode("e3", """{"title":"t","issueId":"i","issueType":"ISSUE"}"""))
        assertEquals("ILLEGAL_ARGUMENTS", errorCode("e4", """{"description":"d","issueId":"i","issueType":"ISSUE"}"""))
        assertEquals("ILLEGAL_ARGUMENTS", errorCode("e5", """{"title":"t","description":"d","issueType":"ISSUE"}"""))
        assertEquals("ILLEGAL_ARGUMENTS", errorCode("e6", """{"title":"t","description":"d","issueId":"i"}"""))
        // Sharing enabled with text but no sharing URL is rejected too.
        assertEquals(
            "ILLEGAL_ARGUMENTS",
            errorCode("e7", """{"title":"t","description":"d","issueId":"i","issueType":"ISSUE","sharingEnabled":true,"sharingText":"x"}""")
        )
        // Only c1 and the issue-2 bookmark were stored; none of the rejected calls added a row.
        assertEquals(2, io { app.bookmarkManager.getAllBookmarks() }.size)
    }

    @Test
    fun getBookmarksListsAllWithRemoteAndLocalThumbnailsThePageCanLoad() {
        val remote = newBookmark("issue-1", 1).apply { thumbnailPath = "https://cdn.example/t.png" }
        // Passing true keeps the creation out of the tracked events, as the delete test shows.
        io { app.bookmarkManager.createBookmark(remote, true) }
        // Saves the screenshot as a local thumbnail file.
        val local = io { app.bookmarkManager.createBookmarkWithScreenshot(newBookmark("issue-1", 2), screenshot(), true) }

        bridge.getBookmarks("g1")
        val (kind, result) = reply("g1")
        assertEquals("ok", kind)
        val thumbnails = result!!["bookmarks"].asJsonArray.associate {
            it.asJsonObject["id"].asString to it.asJsonObject["thumbnailPath"].asString
        }
        assertEquals(
            mapOf(remote.id to "https://cdn.example/t.png", local.id to "resource://bookmarks/" + File(local.thumbnailPath).name),
            thumbnails
        )
        // Requesting that URL through the web view client returns the thumbnail file's bytes, so
        // the page can load it.
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, StartTest.request(thumbnails[local.id]!!))
        assertTrue(File(local.thumbnailPath).readBytes().contentEquals(response!!.data.readBytes()))
    }

    @Test
    fun deleteBookmarkRemovesRowAndThumbnail() {
        val bookmark = io { app.bookmarkManager.createBookmarkWithScreenshot(newBookmark("issue-1", 1), screenshot(), true) }
        val thumbnail = File(bookmark.thumbnailPath)
        // Thumbnails live in the bookmarks directory under filesDir.
        assertEquals(File(app.filesDir, "bookmarks"), thumbnail.parentFile)
        assertTrue(thumbnail.exists())
        assertNull(bookmark.note)

        bridge.deleteBookmark("d1", """{"id":"${bookmark.id}"}""")
        // A delete replies with a result that has no payload.
        assertEquals("ok" to null, reply("d1"))
        assertFalse(thumbnail.exists())
        assertTrue(io { app.bookmarkManager.getAllBookmarks() }.isEmpty())
        // Deleting through the bridge records no event.
        assertFalse("bookmark_deleted" in events)

        // Deleting the same id again gives NOT_FOUND, and a blank id gives ILLEGAL_ARGUMENTS.
        bridge.deleteBookmark("d2", """{"id":"${bookmark.id}"}""")
        assertEquals("NOT_FOUND", reply("d2").second!!["code"].asString)
        bridge.deleteBookmark("d3", """{"id":" "}""")
        assertEquals("ILLEGAL_ARGUMENTS", reply("d3").second!!["code"].asString)

        // Created untracked, then deleted with false, so bookmark_deleted is the only event.
        val tracked = io { app.bookmarkManager.createBookmark(newBookmark("issue-1", 2), true) }
        assertTrue(io { app.bookmarkManager.deleteBookmarkById(tracked.id, false) })
        assertEquals(listOf("bookmark_deleted"), events)
    }

    @Test
    fun managerObservesIssuesAndPagesDeletesAndKeepsTheFlag() {
        val manager = app.bookmarkManager
        // Reads the named user's app tags on each call, empty when there are none.
        val tags = { UAirship.shared().namedUser.tags["app"].orEmpty() }
        // Waits until the has_bookmarks tag is absent before starting.
        await { "has_bookmarks" !in tags() }
        val page1 = manager.observePage("issue-1", 1).test()
        // The page observer first emits an empty list.
        page1.awaitCount(1)
        assertEquals(emptyList<Bookmark>(), page1.values()[0])

        // Two bookmarks on issue-1, one of them on page 1, and one on issue-2.
        io {
            manager.createBookmark(newBookmark("issue-1", 1))
            manager.createBookmark(newBookmark("issue-1", 2))
            manager.createBookmark(newBookmark("issue-2", 1))
        }
        // Page 1 now holds one bookmark, and having bookmarks has set the tag.
        await { page1.values().last().size == 1 && "has_bookmarks" in tags() }
        assertEquals(2, manager.observeBookmarksForIssue("issue-1").blockingGet().size)

        // withThumbnail writes the screenshot file. It also stores the bookmark, since page 1 then
        // holds two.
        val withThumbnail = io { manager.withThumbnail(newBookmark("issue-1", 1), screenshot()) }!!
        assertTrue(File(withThumbnail.thumbnailPath).exists())
        await { page1.values().last().size == 2 }

        // Deleting page 1 removes both of its bookmarks and the thumbnail file, leaving only page
        // 2 of issue-1.
        assertTrue(io { manager.deleteBookmarksForIssuePage("issue-1", 1) })
        await { page1.values().last().isEmpty() }
        assertFalse(File(withThumbnail.thumbnailPath).exists())
        assertEquals(1, manager.observeBookmarksForIssue("issue-1").blockingGet().size)

        io {
            manager.deleteBookmarksForIssue("issue-1", false)
            manager.deleteBookmarksForIssue("issue-2", false)
        }
        assertTrue(io { manager.getAllBookmarks() }.isEmpty())
        // The tag is cleared once no bookmarks are left.
        await { "has_bookmarks" !in tags() }
        page1.dispose()
    }

    @Test
    fun eachChangeSetsTheFlagOnce() {
        val flags = CopyOnWriteArrayList<Any>()
        // A proxy TrackingManager records the second argument of each setUserFlag call and returns
        // null from every method.
        val tracking = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TrackingManager::class.java)) { _, method, args ->
            if (method.name == "setUserFlag") flags += args[1]
            null
        } as TrackingManager
        // A separate manager on the same database, tracking through the proxy.
        val manager = PurpleBookmarkManager(app, app.bookmarkDatabase, tracking)
        io { repeat(3) { manager.createBookmark(newBookmark("issue-3", it), true) } }
        // Three creations are expected to give four calls, one more than the number of changes.
        await { flags.size >= 4 }
        // Keeps idling for about half a second, so any extra calls would arrive before the exact
        // count is checked.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(4, flags.size)
    }

    @Test
    fun softBookmarksAndLastContentId() {
        val store = app.bookmarkStore
        var changes = 0
        // Counts listener calls, to show which store changes notify.
        store.addListener { changes++ }

        store.putSoftBookmark("issue-1", byteArrayOf(1, 2, 3))
        assertTrue(byteArrayOf(1, 2, 3).contentEquals(store.getSoftBookmark("issue-1")))
        store.removeSoftBookmark("issue-1")
        assertNull(store.getSoftBookmark("issue-1"))
        // A raw string written to the bookmarks preferences under the key bad must read back as
        // null.
        app.getSharedPreferences("bookmarks", Context.MODE_PRIVATE).edit().putString("bad", "A").apply()
        assertNull(store.getSoftBookmark("bad"))

        // With no last content id set, the observed Optional is empty.
        assertFalse(store.observeLastContentId().blockingGet().isPresent)
        store.setLastContentId("content-7").blockingAwait()
        assertEquals("content-7", store.observeLastContentId().blockingGet().get())
        // Only the last content id change notified the listener; putting and removing the soft
        // bookmark did not.
        assertEquals(1, changes)
        store.clearLastContentId().blockingAwait()
        assertFalse(store.observeLastContentId().blockingGet().isPresent)
        assertEquals(2, changes)
    }
}
