/*
 * Exercises the kiosk's action-URL handling end to end. Links are fed to a WebView client as a
 * page click would send them, or handed to the action URL manager directly. The checks cover the
 * page shown, the activity started, dialogs, tracked analytics events and purchase listener
 * callbacks. setUp replaces the io scheduler with a queue that settle() drains on fresh threads,
 * so background lookups run only when a test settles. It also records every URL the manager is
 * handed, including URLs the kiosk handler forwards, such as the open URL behind "menu".
 */
package com.raltalor.purple.android.kiosk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.R
import com.raltalor.purple.android.StartTest
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlHandler
import com.raltalor.purple.android.commons.view.ProgressDialogFragment
import com.raltalor.purple.android.consent.ConsentStatus
import com.raltalor.purple.android.entitlement.LoginFragment
import com.raltalor.purple.android.entitlement.LoginMode
import com.raltalor.purple.android.kiosk.purchases.PurchasesManager
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.PurchaseReceipt
import com.raltalor.purple.android.presentation.PresenterActivity
import com.raltalor.purple.android.ui.PurpleKioskActivity
import com.raltalor.purple.android.ui.web.InAppBrowserActivity
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.android.util.actionurls.ActionUrlPatterns
import com.raltalor.purple.stub.StubServer
import com.urbanairship.UAirship
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class KioskActionUrlsTest {

    private val app = RuntimeEnvironment.getApplication() as PurpleApplication
    /**
     * Filled by the io scheduler installed in setUp and emptied only by settle().
     */
    private val ioTasks = LinkedBlockingQueue<Runnable>()
    private val handed = mutableListOf<ActionUrl>()
    private lateinit var controller: ActivityController<PurpleKioskActivity>
    /**
     * Read through the controller each time, so it is always the controller's current activity.
     */
    private val activity get() = controller.get()

    @Before
    fun setUp() {
        StubServer.start()
        // io work waits for settle(), then runs off the main thread
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from { ioTasks.add(it) } }
        controller = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup()
        // a recorder before the kiosk's handler sees each URL the manager is handed
        app.actionUrlManager.removeActionUrlHandler(app.kioskActionUrlHandler)
        app.actionUrlManager.addActionUrlHandler(object : ActionUrlHandler {
            override fun getSupportedActionUrls() = emptyList<java.util.regex.Pattern>()
            // Returning false leaves the URL to the kiosk handler registered after it, while still
            // recording it.
            override fun handleActionUrl(actionUrl: ActionUrl) = false.also { handed += actionUrl }
        })
        app.kioskActionUrlHandler.register()
        // Airship consent is granted so the analytics events that tracked() reads are recorded.
        app.consentManagementPlatform.setConsentStatus(app.getString(R.string.cmp_vendor_id_airship), ConsentStatus.GRANTED)
    }

    @After
    fun tearDown() = RxJavaPlugins.reset()

    /** The link as the kiosk page's WebView (or [webView]) hands it on. */
    private fun click(
        url: String,
        webView: WebView = (activity.supportFragmentManager.fragments.last { it is WebFragment } as WebFragment).webView!!
    ): Boolean = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, StartTest.request(url)).also { settle() }

    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        // Each queued task runs on its own thread and is joined before the next poll, so tasks
        // queued by earlier tasks are drained too; the loop ends only when the queue is empty.
        while (true) ioTasks.poll()?.let { thread { it.run() }.join() } ?: break
        // Advancing the main looper by a second runs results posted back from the io work,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Up to 100 settle rounds, returning the first non-null value.
     */
    private fun <T> settled(value: () -> T?): T = (1..100).firstNotNullOfOrNull { settle(); value() } ?: throw AssertionError("timed out")

    private fun topFragment(): Fragment = activity.supportFragmentManager.fragments.last()

    private fun shownUrl() = shadowOf((topFragment() as WebFragment).webView).lastLoadedUrl

    /**
     * nextStartedActivity removes the intent it returns, so each started activity is seen once,
     * and a second opened() gives null.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    private fun opened(): ContentOpenHandler.OpenParams? = started()?.let {
        assertEquals(PresenterActivity::class.java.name, it.component!!.className)
        it.getParcelableExtra("open_params")
    }

    /**
     * Each entry is the event name followed by its properties map, e.g.
     * "issue_opened{content_id=w1, ...}".
     */
    private fun tracked() = UAirship.shared().analytics.events.map { it.eventName + it.properties }

    @Test
    fun homeMenuSearchAndStoreOpenTheConfiguredPages() {
        for (page in listOf("menu", "search", "store")) {
            handed.clear()
            val arguments = hashMapOf<String, Any?>("from" to "test")
            assertTrue(app.actionUrlManager.handleActionUrl("pkapp:action/$page", arguments))
            settle()
            // The caller's map is left as it was; the added context goes only into the forwarded
            // URL's arguments.
            assertEquals(mapOf("from" to "test"), arguments)
            // handed[0] is the URL as given; handed[1] is the open URL the kiosk handler forwards
            // for the page, e.g. "menu" becomes open?url=menu.html.
            assertEquals("pkapp:action/open?url=$page.html", handed[1].actionUri.toString())
            assertEquals(mapOf("from" to "test", "context" to "KIOSK"), handed[1].arguments)
            assertEquals("${app.baseUrl}$page.html?url=$page.html", shownUrl())
        }

        handed.clear()
        assertTrue(click("pkapp:action/home"))
        // home is forwarded as the configured home URL itself, and a click passes no arguments, so
        // the forwarded map is empty.
        assertEquals(listOf("pkapp:action/home", app.kioskConfigurationManager.homeUrl), handed.map { it.actionUri.toString() })
        assertEquals(emptyMap<String, Any?>(), handed[1].arguments)
        assertEquals("${app.homeUrl}?url=${Uri.encode(app.homeUrl)}", shownUrl())
    }

    @Test
    fun issuesFoundByIdAliasOrExternalIdOpenInThePresenterAndAreTracked() {
        assertTrue(click("pkapp:action/issue/w1"))
        assertEquals(listOf("w1"), opened()!!.issueIds)
        assertNull(opened())

        // The alias resolves to w3, page/2 gives page index 2, and the fragment becomes the
        // position alias "intro".
        assertTrue(click("pkapp:action/issue/alias:weekly-3/page/2#intro"))
        val target = opened()!!.target!!
        assertEquals("w3", target.issueId)
        assertEquals(2, target.position!!.pageIndex)
        assertEquals("intro", target.position!!.alias!!.alias)

        assertTrue(click("pkapp://action/issue/externalId/ext-m1"))
        assertEquals(listOf("m1"), opened()!!.issueIds)
        // One issue_opened event is tracked per opened issue, three in all.
        assertEquals(3, tracked().count { it.startsWith("issue_opened") })
        assertTrue(tracked().contains("issue_opened{content_id=w1, content_name=w1, publication=weekly}"))
    }

    @Test
    fun paidUnknownAndCancelledIssuesAreNotOpened() {
        assertTrue(click("pkapp:action/issue/w2"))
        // A paid issue is not opened; its id goes to the access checker's denied list instead.
        assertEquals(listOf("w2"), app.contentAccessChecker.deniedIssueIds)

        assertTrue(click("pkapp:action/issue/nope"))
        assertEquals(app.getString(R.string.issue_not_found),
            ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(listOf("issue_not_found{content_id=nope}"), tracked())

        // A fallback URL with target=_blank leaves the app through ACTION_VIEW.
        assertTrue(click("pkapp://action/issue/externalId/nope?fallback_url=http%3A%2F%2Fexample.org%2F&target=_blank"))
        assertEquals(Intent.ACTION_VIEW, started()!!.action)
        // Without a target, a fallback under the kiosk's base URL loads in the kiosk WebView.
        assertTrue(click("pkapp://action/issue/externalId/nope?fallback_url=" + Uri.encode("${app.baseUrl}fallback.html")))
        assertEquals("${app.baseUrl}fallback.html", shownUrl())

        // the progress dialog shows while the lookup waits; cancelling it drops the lookup
        assertTrue(app.actionUrlManager.handleActionUrl("pkapp:action/issue/alias:weekly-1"))
        // Half a second without settle() lets the progress dialog appear while the lookup still
        // waits in ioTasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val progress = activity.supportFragmentManager.findFragmentByTag(ProgressDialogFragment.TAG) as ProgressDialogFragment
        progress.dialog!!.cancel()
        settle()
        // After the cancel, the lookup's result is dropped: nothing starts, no further denial is
        // added and no further event is tracked.
        assertNull(started())
        assertEquals(listOf("w2"), app.contentAccessChecker.deniedIssueIds)
        assertEquals(1, tracked().size)
    }

    @Test
    fun linksInTheInAppBrowserAndInAPresenterPageReachTheLauncher() {
        // Entitlement is switched on because the login link below is handled only then.
        app.kioskConfigurationManager.isEntitlementEnabled = true
        assertTrue(click("pkapp:action/issue/w1"))
        val browser = InAppBrowserActivity.createIntent(app, "resource://dynamic/b.html", null, null, null, null, null, false)
        for (intent in listOf(browser, started()!!)) {
            // The kiosk is stopped as the host activity comes to the front, and restarted when
            // links bring it back.
            controller.pause().stop()
            @Suppress("UNCHECKED_CAST")
            val host = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
            // Searches child fragment managers as well, since the host's WebFragment may be
            // nested.
            fun webViewIn(fragments: List<Fragment>): WebView? =
                fragments.firstNotNullOfOrNull { (it as? WebFragment)?.webView ?: webViewIn(it.childFragmentManager.fragments) }
            // Waits until the host has created a WebView.
            val webView = settled { webViewIn((host.get() as FragmentActivity).supportFragmentManager.fragments) }

            assertTrue(click("pkapp:action/issue/m1", webView))
            assertEquals(listOf("m1"), opened()!!.issueIds)
            // Each link is paired with the page the kiosk should then show; null means the login
            // screen.
            val shown = listOf("pkapp:action/open?url=more.html" to "more.html", "pkapp:action/store" to "store.html", "pkapp:action/login" to null)
            for ((link, page) in shown) {
                assertTrue(click(link, webView))
                // These links bring the kiosk forward with REORDER_TO_FRONT; the next steps act
                // out that switch and then switch back to the host.
                assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started()!!.flags)
                host.pause().stop()
                controller.restart().resume()
                settle()
                if (page == null) assertTrue(topFragment() is LoginFragment) else assertEquals("${app.baseUrl}$page?url=$page", shownUrl())
                controller.pause().stop()
                host.restart().resume()
            }
            host.pause().stop().destroy()
            controller.restart().resume()
        }
    }

    @Test
    fun aKeptIssueReceiptUnlocksThatIssue() {
        val finished = LinkedBlockingQueue<String>()
        app.purchasesManager.addListener(object : PurchasesManager.PurchasesListener {
            override fun onPurchasesRestored() = Unit
            override fun onPurchaseFinished(productId: String) {
                finished += productId
            }
            override fun onPurchaseFailed(productId: String, reason: FailureReason) = Unit
        })
        // With the receipt in place, billing returns a purchase for prod-m2 that the stub server
        // can validate.
        app.billingService.addReceipt(PurchaseReceipt("""{"productId":"prod-m2","purchaseToken":"token-m2"}"""))
        assertTrue(click("pkapp:action/purchase/prod-m2"))
        // settled waits up to 50 ms per round for the finished callback.
        assertEquals("prod-m2", settled { finished.poll(50, TimeUnit.MILLISECONDS) })

        assertTrue(click("pkapp:action/issue/m2"))
        assertEquals(listOf("m2"), opened()!!.issueIds)
        // Once the receipt is validated, m2 opens and no denial is recorded.
        assertEquals(emptyList<String>(), app.contentAccessChecker.deniedIssueIds)
    }

    @Test
    fun purchaseGoesToThePurchasesManagerOnlyWithAnActivity() {
        val failed = LinkedBlockingQueue<Pair<String, FailureReason>>()
        app.purchasesManager.addListener(object : PurchasesManager.PurchasesListener {
            override fun onPurchasesRestored() = Unit
            override fun onPurchaseFinished(productId: String) = Unit
            override fun onPurchaseFailed(productId: String, reason: FailureReason) {
                failed += productId to reason
            }
        })
        assertTrue(click("pkapp:action/purchase/com.example.w2"))
        // With no receipt for the product, billing reports BILLING_UNAVAILABLE.
        assertEquals("com.example.w2" to FailureReason.BILLING_UNAVAILABLE, failed.poll(5, TimeUnit.SECONDS))

        controller.pause()
        assertTrue(app.actionUrlManager.handleActionUrl("pkapp:action/purchase/com.example.m2"))
        // With the activity paused, no failure arrives within half a second, so the purchase was
        // not passed to the purchases manager.
        assertNull(failed.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun loginAndOAuthLoginOnlyWithEntitlement() {
        val oauth = "pkapp://action/oauthLogin?success_url=http%3A%2F%2Flocalhost%2Fdone"
        // Without entitlement the login link is not handled at all.
        assertFalse(click("pkapp:action/login"))
        val config = app.kioskConfigurationManager
        config.isEntitlementEnabled = true

        assertTrue(click("pkapp:action/login"))
        assertEquals(LoginMode.MANUAL_LOGIN, (topFragment() as LoginFragment).loginMode)
        // With entitlement but OAuth off, the URL is still reported handled but starts nothing.
        assertTrue(app.actionUrlManager.handleActionUrl(oauth))
        assertNull(started())

        config.isOAuthEnabled = true
        assertTrue(app.actionUrlManager.handleActionUrl(oauth))
        val browser = started()!!
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY, browser.flags)
        val url = browser.data!!
        // The browser opens the manager's OAuth login path, and success_url arrives decoded as
        // successURL.
        assertEquals("${config.purpleManagerUrl}/entitlement/oauth/login", url.buildUpon().clearQuery().toString())
        // The query parameters appear in exactly this order.
        assertEquals(listOf("bundleId", "deviceId", "locale", "successURL"), url.queryParameterNames.toList())
        assertEquals(app.deviceIdManager.deviceId, url.getQueryParameter("deviceId"))
        assertEquals("http://localhost/done", url.getQueryParameter("successURL"))
    }

    @Test
    fun resourcesOpenEmbeddedOrInTheInAppBrowser() {
        val embedded = "pkapp:action/open?url=pages/a.html&type=page&backLabel=Back#top"
        assertTrue(click(embedded))
        val arguments = topFragment().requireArguments()
        assertEquals("resource://dynamic/pages/a.html?url=pages/a.html&type=page&backLabel=Back#top", arguments.getString("url"))
        assertEquals(embedded, arguments.getString("actionUrl"))
        assertEquals("page", arguments.getString("type"))
        assertEquals("Back", arguments.getString("backLabel"))
        // The WebView loads the same page with the app's base URL in place of the resource prefix.
        assertEquals("${app.baseUrl}pages/a.html?url=pages/a.html&type=page&backLabel=Back#top", shownUrl())

        val modal = "pkapp:action/open?url=b.html&displayMode=MODAL&closeLabel=Done"
        assertTrue(click(modal))
        val browser = started()!!
        assertEquals(InAppBrowserActivity::class.java.name, browser.component!!.className)
        assertEquals("resource://dynamic/b.html?url=b.html&displayMode=MODAL&closeLabel=Done", browser.getStringExtra("url"))
        assertEquals("Done", browser.getStringExtra("close_label"))

        controller.pause()
        // A modal open needs a resumed activity, so it is refused while paused.
        assertFalse(app.actionUrlManager.handleActionUrl(modal))
    }

    @Test
    fun supportedUrlsFollowTheSwitchesAndUnknownUrlsAreNotHandled() {
        val handler = app.kioskActionUrlHandler
        val config = app.kioskConfigurationManager
        val login = ActionUrlPatterns.PATTERN_START_LOGIN
        val oauth = ActionUrlPatterns.PATTERN_START_OAUTH_LOGIN
        // The supported list is recomputed from the switches on each read: login needs
        // entitlement, and OAuth login needs both entitlement and OAuth.
        assertFalse(handler.supportedActionUrls.any { it == login || it == oauth })
        config.isOAuthEnabled = true
        assertFalse(handler.supportedActionUrls.any { it == login || it == oauth })
        config.isEntitlementEnabled = true
        assertTrue(handler.supportedActionUrls.containsAll(listOf(login, oauth)))
        config.isOAuthEnabled = false
        assertTrue(handler.supportedActionUrls.contains(login) && !handler.supportedActionUrls.contains(oauth))

        assertFalse(click("pkapp:action/unknown"))
        // "current" is not accepted as an issue id.
        assertFalse(click("pkapp:action/issue/current"))
        assertNull(started())
    }
}
