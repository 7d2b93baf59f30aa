/*
 * Drives the catalog JavaScript bridge's download, pause, delete, state, listener and cleanup
 * calls the way a web page would, inside a kiosk activity with the stub server serving issue
 * content. Each bridge call answers by evaluating script in the WebView, which the recording
 * shadow collects. result() and error() find the reply for a callback id and parse its JSON
 * argument. await() polls a condition while idling the main looper, because downloads finish on
 * other threads and post their results back. setUp fetches issues w1 to w4 so the repository knows
 * them before any call, and state() reads the install state of version 1 of an issue.
 */
package com.raltalor.purple.android.kiosk

import android.net.ConnectivityManager
import android.os.Looper
import com.google.gson.JsonParser
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.bookmarks.RecordingShadowWebView
import com.raltalor.purple.android.content.IssueInstallState
import com.raltalor.purple.android.content.IssueInstallState.DOWNLOADING
import com.raltalor.purple.android.content.IssueInstallState.INSTALLED
import com.raltalor.purple.android.content.IssueInstallState.NOT_INSTALLED
import com.raltalor.purple.android.content.IssueInstallState.PAUSED
import com.raltalor.purple.android.kiosk.purple.model.IssueIdParser
import com.raltalor.purple.android.ui.PurpleKioskActivity
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.android.ui.web.catalog.CatalogJavaScriptInterface
import com.raltalor.purple.stub.StubServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL

/**
 * The download side as the catalog bridge calls it, against the stub server's issue content.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class DownloadsTest {

    private val app = RuntimeEnvironment.getApplication() as PurpleApplication
    private lateinit var bridge: CatalogJavaScriptInterface
    /**
     * This is the shadow's live list, so later reads see scripts evaluated after setUp.
     */
    private lateinit var scripts: List<String>

    @Before
    fun setUp() {
        StubServer.start()
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        // single() requires the kiosk activity to hold exactly one fragment, its WebFragment.
        val fragment = activity.supportFragmentManager.fragments.single() as WebFragment
        scripts = Shadow.extract<RecordingShadowWebView>(fragment.webView).scripts
        bridge = fragment.bridges["catalog"] as CatalogJavaScriptInterface
        // Blocking here makes sure the catalog rows exist before any bridge call looks an issue
        // up.
        app.catalogRepository.fetchIssues(listOf("w1", "w2", "w3", "w4")).blockingGet()
    }

    /**
     * The reset undoes the new-thread scheduler that the pause test installs, so it cannot leak
     * into other tests.
     */
    @After
    fun tearDown() = RxJavaPlugins.reset()

    @Test
    fun startDownloadFetchesAndInstallsAPurchasedIssueOrAPreview() {
        // A success without a payload leaves nothing after the callback id, so result() parses it
        // as null.
        bridge.startDownload("a", """{"issueId":"w1"}""")
        assertEquals(null, result("a"))
        await { state("w1") == INSTALLED }
        // An installed issue has both its own bundle and assets.zip under
        // filesDir/content/catalog_<id>.
        assertTrue(File(app.filesDir, "content/catalog_w1/w1.zip").isFile && File(app.filesDir, "content/catalog_w1/assets.zip").isFile)
        // The local page URL for a remote content path must be readable and serve the unpacked
        // page.
        assertTrue(URL(app.kioskNavigator.localPageUrl("catalog:w1", "/content/w1/w1.zip")).readText().contains("<h1>"))

        // The preview installs even though w2 itself is paid, as the PAYMENT_REQUIRED answer
        // further down shows.
        bridge.startDownload("b", """{"issueId":"w2-preview"}""")
        assertEquals(null, result("b"))
        await { state("w2-preview") == INSTALLED }

        // Missing params and a blank issue id are both rejected as ILLEGAL_ARGUMENTS.
        bridge.startDownload("c", null)
        assertEquals("ILLEGAL_ARGUMENTS", error("c"))
        bridge.startDownload("d", """{"issueId":" "}""")
        assertEquals("ILLEGAL_ARGUMENTS", error("d"))
        bridge.startDownload("e", """{"issueId":"w2"}""")
        assertEquals("PAYMENT_REQUIRED", error("e"))
        bridge.startDownload("f", """{"issueId":"nope"}""")
        assertEquals("UNKNOWN", error("f"))
        // With no active network the bridge answers NETWORK and the issue state stays
        // NOT_INSTALLED.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        bridge.startDownload("g", """{"issueId":"w3"}""")
        assertEquals("NETWORK", error("g"))
        assertEquals(NOT_INSTALLED, state("w3"))
    }

    @Test
    fun startDownloadsAnswersPerId() {
        // The batch call answers once, with a results object keyed by id. The fetched w4 and the
        // unknown "nope" both come back NOT_FOUND.
        bridge.startDownloads("a", """{"issueIds":["w1","w2","w2-preview","w4","nope"]}""")
        val results = result("a")!!.asJsonObject.getAsJsonObject("results")
        assertEquals("""{"success":true}""", results["w1"].toString())
        assertEquals("""{"success":true}""", results["w2-preview"].toString())
        assertEquals("PAYMENT_REQUIRED", results.getAsJsonObject("w2")["errorCode"].asString)
        assertEquals("NOT_FOUND", results.getAsJsonObject("w4")["errorCode"].asString)
        assertEquals("NOT_FOUND", results.getAsJsonObject("nope")["errorCode"].asString)
        await { state("w1") == INSTALLED && state("w2-preview") == INSTALLED }
        assertEquals(NOT_INSTALLED, state("w2"))

        // An empty id list is rejected outright rather than answered with empty results.
        bridge.startDownloads("b", """{"issueIds":[]}""")
        assertEquals("ILLEGAL_ARGUMENTS", error("b"))
    }

    @Test
    fun pauseStopsARunningDownloadAndStartGoesOn() {
        // A TestScheduler as the new-thread scheduler holds downloads until triggerActions, so w1
        // and w3 stay DOWNLOADING while the pauses are sent.
        val downloads = TestScheduler()
        RxJavaPlugins.setNewThreadSchedulerHandler { downloads }
        bridge.startDownload("a", """{"issueId":"w1"}""")
        result("a")
        bridge.startDownloads("b", """{"issueIds":["w3"]}""")
        result("b")
        assertEquals(DOWNLOADING, state("w1"))

        bridge.pauseDownload("c", """{"issueId":"w1"}""")
        assertEquals(null, result("c"))
        // pauseDownloads answers per id at the top level, without the results wrapper that
        // startDownloads uses.
        bridge.pauseDownloads("d", """{"issueIds":["w3","nope"]}""")
        val results = result("d")!!.asJsonObject
        assertEquals("""{"issueId":"w3"}""", results["w3"].toString())
        assertEquals("NOT_FOUND", results.getAsJsonObject("nope")["errorCode"].asString)
        // Running the held work now finds both issues paused, so they end PAUSED and no bundle
        // file is written.
        downloads.triggerActions()
        assertEquals(PAUSED, state("w1"))
        assertEquals(PAUSED, state("w3"))
        assertFalse(File(app.filesDir, "content/catalog_w1/w1.zip").exists())

        // With the default schedulers back, the resumed download runs on real threads and can
        // finish.
        RxJavaPlugins.reset()
        bridge.startDownload("e", """{"issueId":"w1"}""")
        result("e")
        await { state("w1") == INSTALLED }
    }

    @Test
    fun issueStateListenerHearsChangesUntilRemoved() {
        val params = """{"kioskId":"catalog","issueId":"w1","version":1}"""
        bridge.addIssueStateListener(params)
        // Registering the same issue and version twice throws IllegalStateException.
        assertTrue(runCatching { bridge.addIssueStateListener(params) }.exceptionOrNull() is IllegalStateException)
        bridge.startDownload("a", """{"issueId":"w1"}""")
        result("a")
        // Listener events are _callListeners calls named issueState_<issueId>_<version>; this
        // waits until at least one exists.
        val event = await { scripts("_callListeners('issueState_w1_1'").lastOrNull() }
        assertTrue(event, event.contains(""""installState":"INSTALLED","progress":100"""))

        bridge.removeIssueStateListener(params)
        app.kioskManager.deleteIssue(app.catalogRepository.localIssueById("w1").blockingGet()).blockingAwait()
        // The pause gives any late event time to arrive; the count still being one shows that the
        // deletion sent nothing after removal.
        Thread.sleep(1500)
        idle()
        assertEquals(1, scripts("_callListeners('issueState_w1_1'").size)
    }

    @Test
    fun getIssueStatesGivesTheStoredStatePerIssue() {
        bridge.startDownload("a", """{"issueId":"w1"}""")
        result("a")
        await { state("w1") == INSTALLED }
        bridge.getIssueStates("b", """{"issues":[{"issueId":"w1","version":1},{"issueId":"w3","version":1}]}""")
        val states = result("b")!!.asJsonObject
        assertEquals("INSTALLED", states.getAsJsonObject("w1")["installState"].asString)
        assertEquals("NOT_INSTALLED", states.getAsJsonObject("w3")["installState"].asString)
        // State is kept per version: w1 is installed at version 1 but reads NOT_INSTALLED at
        // version 2.
        bridge.getIssueStates("c", """{"issues":[{"issueId":"w1","version":2}]}""")
        assertEquals("NOT_INSTALLED", result("c")!!.asJsonObject.getAsJsonObject("w1")["installState"].asString)
        bridge.getIssueStates("d", "{}")
        assertEquals("ILLEGAL_ARGUMENTS", error("d"))
    }

    @Test
    fun deleteRemovesTheFilesAndTheRow() {
        bridge.startDownloads("a", """{"issueIds":["w1","w3"]}""")
        result("a")
        await { state("w1") == INSTALLED && state("w3") == INSTALLED }

        // A successful delete removes the content directory and the local row, and resets the
        // state.
        bridge.deleteIssue("b", """{"issueId":"w1"}""")
        assertEquals(null, result("b"))
        assertFalse(File(app.filesDir, "content/catalog_w1").exists())
        assertNull(app.catalogRepository.localIssueById("w1").blockingGet())
        assertEquals(NOT_INSTALLED, state("w1"))
        bridge.deleteIssue("c", """{"issueId":"w1"}""")
        assertEquals("NOT_FOUND", error("c"))

        // Only w3 appears in the answer; the unknown id is left out rather than reported as an
        // error.
        bridge.deleteIssues("d", """{"issueIds":["w3","nope"]}""")
        assertEquals("""{"w3":{"issueId":"w3"}}""", result("d").toString())
        assertFalse(File(app.filesDir, "content/catalog_w3").exists())
    }

    @Test
    fun cleanupDeletesTheOldestDownloadsBeyondTheKeptNumber() {
        bridge.startDownload("a", """{"issueId":"w1"}""")
        result("a")
        await { state("w1") == INSTALLED }
        // The short gap gives w3 a later download than w1, so w1 is definitely the oldest.
        Thread.sleep(50)
        bridge.startDownload("b", """{"issueId":"w3"}""")
        result("b")
        await { state("w3") == INSTALLED }
        assertFalse(app.issueCleanupManager.shouldShowCleanupDialog().blockingGet())

        // A manager that keeps one download sees two and asks for cleanup, and cleanup removes the
        // oldest, w1.
        val cleanup = DefaultIssueCleanupManager(app.kioskNavigator, 1)
        assertTrue(cleanup.shouldShowCleanupDialog().blockingGet())
        runBlocking { cleanup.cleanup() }
        assertEquals(NOT_INSTALLED, state("w1"))
        assertEquals(INSTALLED, state("w3"))
        assertFalse(cleanup.shouldShowCleanupDialog().blockingGet())
    }

    private fun state(id: String): IssueInstallState =
        app.kioskNavigator.getIssueState(IssueIdParser.contentId(id), 1).installState

    private fun result(callbackId: String) = reply("_callCallbackWithResult('$callbackId'")

    private fun error(callbackId: String): String =
        reply("_callCallbackWithError('$callbackId'")!!.asJsonObject["code"].asString

    private fun reply(prefix: String) = await {
        // For "window.purple._callCallbackWithResult('b', {"x":1});" the text after the prefix is
        // ", {"x":1});", and stripping the suffix and the leading ", " leaves {"x":1}. A reply
        // with no argument yields "", which await accepts because it is neither null nor false,
        // and which then becomes null.
        scripts(prefix).firstOrNull()?.substringAfter(prefix)?.removeSuffix(");")?.removePrefix(", ")
    }.let { if (it.isEmpty()) null else JsonParser.parseString(it) }

    private fun scripts(prefix: String) = scripts.filter { it.startsWith("window.purple.$prefix") }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Up to 400 rounds with a 25 ms sleep between them, so a little over ten seconds. A null or
     * false result means not yet, so both Boolean conditions and nullable lookups can be awaited.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(400) {
            idle()
            value()?.takeIf { it != false }?.let { return it }
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }
}
