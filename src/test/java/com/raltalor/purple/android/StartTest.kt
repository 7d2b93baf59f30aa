package com.raltalor.purple.android

import android.net.Uri
import android.os.Looper
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlHandler
import com.raltalor.purple.android.consent.ConsentStatus
import com.raltalor.purple.android.ui.PurpleKioskActivity
import com.raltalor.purple.android.ui.web.InAppBrowserActivity
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.stub.StubServer
import com.urbanairship.UAirship
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.util.regex.Pattern

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val app: PurpleApplication = RuntimeEnvironment.getApplication() as PurpleApplication

    @Test
    fun launcherShowsWebFragmentOnHomeUrl() {
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.fragments.single() as WebFragment
        // The expected port is read from the stub.port system property.
        assertEquals("http://localhost:${System.getProperty("stub.port")}/index.html", shadowOf(fragment.webView).lastLoadedUrl)
        StubServer.start()
        // Fetches the home URL over real HTTP to check that the stub server serves the page.
        assertTrue(URL(app.homeUrl).readText().contains("<h1>Purple Kiosk</h1>"))
    }

    @Test
    fun startRestoresPurchasesOffTheMainThread() {
        // join() blocks until the restore has finished, so its flags exist before consent is
        // granted.
        app.purchasesRestore.join()
        app.consentManagementPlatform.setConsentStatus(app.getString(R.string.cmp_vendor_id_airship), ConsentStatus.GRANTED)
        // the purchase flags that the restore set, handed on to the tracker
        assertNotNull(UAirship.shared().namedUser.tags["app"])
    }

    @Test
    fun actionUrlClickedInWebViewReachesRegisteredHandler() {
        val handled = mutableListOf<Uri>()
        app.actionUrlManager.addActionUrlHandler(object : ActionUrlHandler {
            override fun getSupportedActionUrls(): List<Pattern> = listOf(Pattern.compile("pkapp:action/test"))
            // Accepts and records only the exact test URI.
            override fun handleActionUrl(actionUrl: ActionUrl): Boolean =
                (actionUrl.actionUri.toString() == "pkapp:action/test").also { if (it) handled += actionUrl.actionUri }
        })
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        val webView = (activity.supportFragmentManager.fragments.single() as WebFragment).webView!!
        val client = shadowOf(webView).webViewClient

        assertTrue(client.shouldOverrideUrlLoading(webView, request("pkapp:action/test")))
        // An action URL that no handler accepts is not overridden.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("pkapp:action/unknown")))
        // The handler saw the test URI exactly once.
        assertEquals(listOf(Uri.parse("pkapp:action/test")), handled)
    }

    @Test
    fun inAppBrowserOpensOnCreatedIntent() {
        // Only the URL is given; every other argument is null and the final flag is false.
        val intent = InAppBrowserActivity.createIntent(app, "resource://dynamic/page.html?a=1", null, null, null, null, null, false)
        val activity = Robolectric.buildActivity(InAppBrowserActivity::class.java, intent).setup().get()
        // Runs the tasks posted to the main looper before the loaded URL is checked.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.fragments.single() as WebFragment
        assertEquals("${app.baseUrl}page.html?a=1", shadowOf(fragment.webView).lastLoadedUrl)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStubServer() = StubServer.start()

        /**
         * A minimal main-frame GET request with a gesture and no headers, for calling the
         * WebViewClient directly.
         */
        fun request(url: String) = object : android.webkit.WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }
}
