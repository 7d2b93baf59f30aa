/*
 * Robolectric tests of the catalog bridge that the kiosk WebFragment exposes to JavaScript, run
 * against a local stub server. Each bridge call takes a callback id and answers later by
 * evaluating a script on the WebView. RecordingShadowWebView keeps those scripts, and reply polls
 * them, idling the main looper, until the answer for that id appears. result and error split that
 * answer into the success payload or the error code, and fail the test when the other kind
 * arrives.
 */
package com.raltalor.purple.android.ui.web.catalog

import android.net.ConnectivityManager
import android.os.Looper
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.bookmarks.RecordingShadowWebView
import com.raltalor.purple.android.content.IssueInstallState
import com.raltalor.purple.android.kiosk.purple.model.IssueIdParser
import com.raltalor.purple.android.ui.PurpleKioskActivity
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class CatalogJavaScriptInterfaceTest {

    private val app = RuntimeEnvironment.getApplication() as PurpleApplication
    private lateinit var bridge: CatalogJavaScriptInterface
    private lateinit var scripts: List<String>

    @Before
    fun setUp() {
        // Started before the activity is built, so the server is up when the fragment and its
        // bridges are created.
        StubServer.start()
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        // single() fails the setup unless the kiosk activity shows exactly one fragment.
        val fragment = activity.supportFragmentManager.fragments.single() as WebFragment
        // This keeps the shadow's own list, and reply depends on that list growing as the WebView
        // is told the answers.
        scripts = Shadow.extract<RecordingShadowWebView>(fragment.webView).scripts
        bridge = fragment.bridges["catalog"] as CatalogJavaScriptInterface
    }

    @Test
    fun queriesAreAnsweredByTheServerWithFilterSortLimitAndPaging() {
        assertEquals("Purple Kiosk", result("m") { bridge.getMetadata(it) }["data"]["name"].asString)

        val params = """{"filter": {"publicationId": "weekly"}, "sort": {"field": "publicationDate", "direction": "DESC"}, "limit": 2}"""
        // With limit 2 and newest first, the server gives w4 and w3 out of the four weekly issues.
        val first = result("i1") { bridge.getIssues(it, params) }
        assertEquals(listOf("w4", "w3"), ids(first))
        assertEquals(4, first["totalCount"].asInt)
        // The next-page request puts the first page's endCursor as after, next to the limit;
        // replacing "2}" works only because params ends with the limit.
        val after = params.replace("2}", "2, \"after\": \"${first["pageInfo"]["endCursor"].asString}\"}")
        val second = result("i2") { bridge.getIssues(it, after) }
        assertEquals(listOf("w2", "w1"), ids(second))
        // w2 and w1 are the last two of four issues, so there is no further page.
        assertEquals(false, second["pageInfo"]["hasNextPage"].asBoolean)
        // Unparsable params are not rejected: the call answers as if no filter were given, and the
        // total counts all 7 issues on the server.
        assertEquals(7, result("i3") { bridge.getIssues(it, "{not json") }["totalCount"].asInt)

        // includeStandalone adds the special publication, and the nested limit of 1 gives each
        // publication just one issue, w1 for weekly.
        val publications = result("p") { bridge.getPublications(it, """{"includeStandalone": true, "issues": {"limit": 1}}""") }
        assertEquals(listOf("weekly", "monthly", "special"), ids(publications))
        assertEquals(listOf("w1"), ids(publications["nodes"][0]["issues"]))
        // Of the subscription products, offset 1 skips the first and leaves exactly one.
        val products = result("pp") { bridge.getPublicationProducts(it, """{"filter": {"type": "SUBSCRIPTION"}, "offset": 1}""") }
        assertEquals("sub-monthly-year", products["nodes"].items().single()["productId"].asString)
        val subscriptions = result("s") { bridge.getSubscriptions(it, """{"filter": {"hidden": false}}""") }
        assertEquals(listOf("weekly-month", "monthly-year"), ids(subscriptions))
        val categories = result("c") { bridge.getCategories(it, """{"enabled": true, "sort": {"field": "name"}}""") }
        assertEquals(listOf("news", "sport", "travel"), ids(categories))
        // Each category carries its own issues; sport, second when sorted by name, holds only w3.
        assertEquals(listOf("w3"), ids(categories["nodes"][1]["issues"]))
    }

    @Test
    fun searchFindsThePhraseInTheChosenFields() {
        // With no filter, GARDEN in capitals still finds w1, so matching ignores case.
        assertEquals(listOf("w1"), ids(result("s1") { bridge.search(it, """{"phrase": "GARDEN"}""") }))
        // With title search off and full text on, garten is found only in m2.
        val inText = result("s2") { bridge.search(it, """{"phrase": "garten", "filter": {"searchTitle": false, "searchFullText": true}}""") }
        assertEquals(listOf("m2"), ids(inText))
        assertEquals(listOf("w3"), ids(result("s3") { bridge.search(it, """{"phrase": "sport", "filter": {"searchTags": true}}""") }))
        // A missing phrase, and params that are null, are rejected with ILLEGAL_ARGUMENTS instead
        // of giving an empty answer.
        assertEquals("ILLEGAL_ARGUMENTS", error("s4") { bridge.search(it, """{"filter": {}}""") })
        assertEquals("ILLEGAL_ARGUMENTS", error("s5") { bridge.search(it, null) })
    }

    @Test
    fun localIssuesAreReadFromTheDatabaseWithTheirInstallState() {
        // Fetching the weekly issues first is what puts them into the local database that
        // getLocalIssues reads.
        result("i") { bridge.getIssues(it, """{"filter": {"publicationId": "weekly"}}""") }
        // startDownload answers with success and no payload; the install itself finishes later.
        assertEquals(null, reply("d") { bridge.startDownload(it, """{"issueId": "w1"}""") }.second)
        val installed = { app.kioskNavigator.getIssueState(IssueIdParser.contentId("w1"), 1).installState == IssueInstallState.INSTALLED }
        // Polls up to 200 times at 25 ms, idling the main looper each time so the install can
        // report; if w1 never installs, the state assertion below fails.
        repeat(200) { if (!installed()) Thread.sleep(25).also { shadowOf(Looper.getMainLooper()).idle() } }
        val local = result("l") { bridge.getLocalIssues(it) }
        assertEquals(listOf("w1", "w2", "w3", "w4"), local["issues"].items().map { it["id"].asString })
        assertEquals(listOf("INSTALLED", "NOT_INSTALLED"), local["issues"].items().take(2).map { it["state"]["installState"].asString })
        // The preview of w2 is listed separately under previews and points back to its issue
        // through issueId.
        assertEquals("w2-preview", local["previews"].items().single()["id"].asString)
        assertEquals("w2", local["previews"].items().single()["issueId"].asString)
    }

    @Test
    fun syncLocalIssuesRefreshesRequestedIssuesAndPreviewsFromTheServer() {
        result("i") { bridge.getIssues(it, """{"filter": {"publicationId": "weekly"}}""") }
        // Writing the database directly to stale makes the sync visible as names returning to the
        // server's values.
        val db = app.catalogDatabase.openHelper.writableDatabase
        db.execSQL("UPDATE issues SET display_name = 'stale'")
        db.execSQL("UPDATE preview_issues SET display_name = 'stale'")

        // Only the listed ids are refreshed: w1 and the w2 preview get their server names back,
        // while w2, w3 and w4 stay stale.
        assertEquals(null, reply("sy") { bridge.syncLocalIssues(it, """{"issueIds": ["w1", "w2-preview"]}""") }.second)
        val names = result("l") { bridge.getLocalIssues(it) }
        assertEquals(listOf("Spring Awakening", "stale", "stale", "stale"), names["issues"].items().map { it["displayName"].asString })
        assertEquals("Election Night (preview)", names["previews"].items().single()["displayName"].asString)

        // An empty id list and broken JSON are both rejected with ILLEGAL_ARGUMENTS.
        assertEquals("ILLEGAL_ARGUMENTS", error("e1") { bridge.syncLocalIssues(it, """{"issueIds": []}""") })
        assertEquals("ILLEGAL_ARGUMENTS", error("e2") { bridge.syncLocalIssues(it, "{broken") })
        // With no active network, an otherwise valid sync answers with the NETWORK error code.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("NETWORK", error("e3") { bridge.syncLocalIssues(it, """{"issueIds": ["w1"]}""") })
    }

    /**
     * Reads the id of each entry in a page's nodes array, in order.
     */
    private fun ids(page: JsonElement) = page["nodes"].items().map { it["id"].asString }

    /**
     * Index operators let the tests walk Gson trees as if they were maps and arrays.
     */
    private operator fun JsonElement.get(key: String): JsonElement = asJsonObject[key]

    private operator fun JsonElement.get(index: Int): JsonElement = asJsonArray[index]

    private fun JsonElement.items(): List<JsonElement> = asJsonArray.toList()

    /**
     * The name of the callback function tells success from failure, and a success must have a
     * payload.
     */
    private fun result(callbackId: String, call: (String) -> Unit): JsonElement =
        reply(callbackId, call).let { (kind, json) -> if (kind == "_callCallbackWithResult") json!! else fail("$kind $json") as Nothing }

    /**
     * Gives only the code field of the error payload.
     */
    private fun error(callbackId: String, call: (String) -> Unit): String =
        reply(callbackId, call).let { (kind, json) -> if (kind == "_callCallbackWithError") json!!["code"].asString else fail("$kind $json") as Nothing }

    /** Calls the bridge, then waits until the WebView was told the answer for [callbackId]. */
    private fun reply(callbackId: String, call: (String) -> Unit): Pair<String, JsonElement?> {
        call(callbackId)
        // The asynchronous answer gets at most ten seconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            // Both the callback prefix and the quoted id must match, and the closing quote keeps
            // id i from matching the answer for i1.
            scripts.firstOrNull { it.contains("._callCallbackWith") && it.contains("('$callbackId'") }?.let { script ->
                val json = script.substringAfter("('$callbackId'").removeSuffix(");").removePrefix(", ")
                // For the recorded script window.purple._callCallbackWithResult('i1', {…}); this
                // gives the pair (_callCallbackWithResult, parsed object); when nothing follows
                // the id, the payload is null.
                return script.substringAfter("window.purple.").substringBefore("(") to json.takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(it) }
            }
            // The short sleep lets background work, such as the server call, make progress between
            // looper idles.
            Thread.sleep(10)
        }
        fail("no answer for $callbackId")
        // fail never returns, so this throw only gives the function an end that fits its declared
        // return type.
        throw AssertionError()
    }
}
