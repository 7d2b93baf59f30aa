/*
 * Tests the purchases manager against the stub server and the app's billing service: purchases,
 * subscriptions, restoring through update(), issue access, prices, listener registration, and the
 * catalog bridge's invalidation listener. A receipt added to billingService is what a later
 * purchase, subscribe or update finds; without one, purchase fails with BILLING_UNAVAILABLE. A
 * validated receipt is remembered in persistent data under a key built from the SHA-256 of its
 * data, which isSaved checks. Recorder turns each listener callback into a string, so the order of
 * callbacks can be asserted.
 */
package com.raltalor.purple.android.kiosk.purchases

import android.app.Activity
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.github.michaelbull.result.get
import com.github.michaelbull.result.getError
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.R
import com.raltalor.purple.android.account.NoAccountService
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.graphql.GraphQLCatalogRepository
import com.raltalor.purple.android.consent.ConsentStatus
import com.raltalor.purple.android.entitlement.EntitlementManager.LoginState
import com.raltalor.purple.android.entitlement.LoggedOutEntitlementManager
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.ProrationMode
import com.raltalor.purple.android.kiosk.purple.billing.PurchaseReceipt
import com.raltalor.purple.android.kiosk.purple.model.BaseIssue
import com.raltalor.purple.android.ui.web.catalog.CatalogJavaScriptInterface
import com.raltalor.purple.stub.StubServer
import com.urbanairship.UAirship
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okio.ByteString.Companion.encode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {

    private val app = RuntimeEnvironment.getApplication() as PurpleApplication
    private val manager = app.purchasesManager
    /**
     * Only created, never set up; it is just the activity argument purchase calls need.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).get()

    private class Recorder : PurchasesManager.PurchasesListener {
        val heard = mutableListOf<String>()
        override fun onPurchasesRestored() {
            heard += "restored"
        }
        override fun onPurchaseFinished(productId: String) {
            heard += "finished $productId"
        }
        override fun onPurchaseFailed(productId: String, reason: FailureReason) {
            heard += "failed $productId $reason"
        }
    }

    private fun listen() = Recorder().also { manager.addListener(it) }

    /** A store receipt of [productId]; the stub server takes it as valid if the catalog has that product. */
    private fun receipt(productId: String) = PurchaseReceipt("""{"productId":"$productId","purchaseToken":"${UUID.randomUUID()}"}""")

    private fun isSaved(receipt: PurchaseReceipt) =
        app.persistentDataService.getLong("cpm_receipt_" + receipt.data.encode().sha256().hex(), -1) != -1L

    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> throw UnsupportedOperationException() } as T

    @Before
    fun startStubServer() {
        StubServer.start()
        // Waits for the app's own startup restore, so it has finished before the test begins.
        app.purchasesRestore.join()
    }

    @Test
    fun purchaseAndSubscribeReportBillingAndValidation() = runBlocking {
        val recorder = listen()
        assertEquals(FailureReason.BILLING_UNAVAILABLE, manager.purchase(activity, "prod-w2").getError()!!.reason)
        val paid = receipt("sub-weekly-month")
        app.billingService.addReceipt(paid)

        assertEquals(paid, manager.subscribe(activity, "sub-weekly-month", "", ProrationMode.IMMEDIATE_WITH_TIME_PRORATION).get())
        assertTrue(isSaved(paid))
        // The subscription's receipt does not serve prod-m2, so this fails with
        // BILLING_UNAVAILABLE.
        manager.purchase(activity, "prod-m2")
        val unknown = receipt("no-such-product")
        app.billingService.addReceipt(unknown)
        // The stub server rejects a receipt for a product the catalog lacks: VALIDATION_FAILED,
        // and the receipt is not saved.
        manager.purchase(activity, "no-such-product")

        assertFalse(isSaved(unknown))
        assertEquals(
            listOf(
                "failed prod-w2 BILLING_UNAVAILABLE", "finished sub-weekly-month", "failed prod-m2 BILLING_UNAVAILABLE",
                "failed no-such-product VALIDATION_FAILED"
            ),
            recorder.heard
        )
    }

    @Test
    fun updateUploadsRestoredReceiptsSetsAttributesAndVerifiesEntitlement() {
        // issue receipts are kept by the stub server for the whole run, and would unlock the issue in other tests
        val recorder = listen()
        val logins = app.entitlementManager.loginStateChanges().test()
        val restored = receipt("sub-monthly-year")
        app.billingService.addReceipt(restored)
        // An unparsable receipt sits beside the valid one; the checks below still see exactly one
        // restore.
        app.billingService.addReceipt(PurchaseReceipt("not a store receipt"))
        app.consentManagementPlatform.setConsentStatus(app.getString(R.string.cmp_vendor_id_airship), ConsentStatus.GRANTED)

        manager.update()
        // The second update reports no second restore, as the single "restored" entry shows.
        manager.update()

        assertTrue(isSaved(restored))
        assertEquals(listOf("restored"), recorder.heard)
        val tags = UAirship.shared().namedUser.tags.getValue("app")
        assertTrue(tags.containsAll(listOf("has_purchased_issue", "has_active_subscription")))
        assertFalse(tags.contains("has_active_trial") || tags.contains("has_active_subscription_code"))
        // logins has three values after the two updates, and the offline update below adds a
        // fourth.
        assertEquals(3, logins.valueCount())

        // with the catalog API unreachable, upload and options fail, and the entitlement is still verified
        val offline = GraphQLCatalogRepository(OkHttpClient(), "http://localhost:9", app.catalogDatabase.catalogDao())
        CatalogPurchasesManager(app, offline, app.billingService, app.persistentDataService, app.entitlementManager, app.trackingManager)
            .update()
        assertEquals(4, logins.valueCount())
    }

    @Test
    fun issueAccessSupportPricesAndListeners() = runBlocking {
        val (free, locked) = app.catalogRepository.fetchIssues(listOf("w1", "w2")).blockingGet().map { it as CatalogIssue }
        assertTrue(manager.isIssueAccessible(free))
        assertFalse(manager.isIssueAccessible(locked))
        // Access follows the locked flag: the same issue unlocked is accessible.
        assertTrue(manager.isIssueAccessible(locked.copy(locked = false)))
        assertTrue(manager.isIssueSupported(locked))
        // A non-catalog issue is passed as a throwing proxy, so the call reaches one of its
        // methods.
        assertThrows(UnsupportedOperationException::class.java) { manager.isIssueAccessible(unused<BaseIssue>()) }
        assertEquals(emptyMap<String, Any>(), manager.getPrices(listOf("prod-w2")))

        val recorder = listen()
        // Adding the same listener twice still gives one callback per event, and after removal it
        // hears nothing.
        manager.addListener(recorder)
        manager.purchase(activity, "prod-w2")
        manager.removeListener(recorder)
        manager.purchase(activity, "prod-w2")
        assertEquals(listOf("failed prod-w2 BILLING_UNAVAILABLE"), recorder.heard)
    }

    @Test
    fun invalidationListenerHearsLoginPurchaseCodeAndAccountChanges() {
        val scripts = mutableListOf<String>()
        // Records each script instead of running it, so the invalidation calls can be compared as
        // text.
        val webView = object : WebView(app) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts += script
            }
        }
        // The proxies fill the dependencies the invalidation listener does not use.
        val bridge = CatalogJavaScriptInterface(
            webView, unused(), app.catalogRepository, unused(), unused(), manager, app.subscriptionCodesManager,
            app.entitlementManager, unused(), app.connectivityService, app.accountService
        )
        // Changes all four sources at once: login state, a purchase, subscription codes and the
        // account.
        fun changeEverything(login: LoginState) {
            (app.entitlementManager as LoggedOutEntitlementManager).setLoginState(login)
            app.billingService.addReceipt(receipt("sub-weekly-month"))
            runBlocking { manager.purchase(activity, "sub-weekly-month") }
            (app.subscriptionCodesManager as NoSubscriptionCodesManager).setSubscriptionCodes(listOf("CODE-1"))
            (app.accountService as NoAccountService).changeAccount("reader-1")
            // Idling runs the main-thread posts that evaluate the scripts.
            shadowOf(Looper.getMainLooper()).idle()
        }

        bridge.addInvalidationListener()
        bridge.addInvalidationListener()
        changeEverything(LoginState.LOGGED_IN)
        // Four changes give four calls, not eight, so the second add did not register a second
        // listener.
        assertEquals(List(4) { "window.purple._callListeners('catalog.invalidation', {});" }, scripts)

        bridge.removeInvalidationListener()
        changeEverything(LoginState.LOGGED_OUT)
        // After removal no change produces a script, so the count stays at four.
        assertEquals(4, scripts.size)
    }
}
