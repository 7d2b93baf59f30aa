/*
 * Builds the app's whole object graph in Application.onCreate, before any activity runs, and
 * exposes each piece as a read-only property that the rest of the app reaches through the
 * Application instance. Construction follows the dependencies. Identity, consent and tracking come
 * first, because most later parts take the TrackingManager. Then come bookmark and catalog
 * storage, then the kiosk, billing and purchases pieces, and last the action URL handler that
 * needs nearly all of them. The final steps register that handler and start a background thread
 * for the first purchases update, so onCreate returns without waiting for it.
 */
package com.raltalor.purple.android

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.fragment.app.DialogFragment
import androidx.room.Room
import com.raltalor.purple.android.account.AccountService
import com.raltalor.purple.android.account.NoAccountService
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.app.tracking.airship.AirshipTrackingService
import com.raltalor.purple.android.bookmarks.BookmarkDatabase
import com.raltalor.purple.android.bookmarks.BookmarkRepository
import com.raltalor.purple.android.bookmarks.BookmarkStore
import com.raltalor.purple.android.bookmarks.PurpleBookmarkManager
import com.raltalor.purple.android.bookmarks.SharedPrefsBookmarkStore
import com.raltalor.purple.android.catalog.db.CatalogDatabase
import com.raltalor.purple.android.catalog.graphql.GraphQLCatalogRepository
import com.raltalor.purple.android.commons.connectivity.ConnectivityService
import com.raltalor.purple.android.commons.network.LocaleUtils
import com.raltalor.purple.android.commons.persistence.PersistentDataService
import com.raltalor.purple.android.config.ConfigurationManager
import com.raltalor.purple.android.consent.ConsentManagementPlatform
import com.raltalor.purple.android.content.ContentAccessChecker
import com.raltalor.purple.android.device.DeviceIdManager
import com.raltalor.purple.android.entitlement.EntitlementManager
import com.raltalor.purple.android.entitlement.LoggedOutEntitlementManager
import com.raltalor.purple.android.kiosk.DefaultIssueCleanupManager
import com.raltalor.purple.android.kiosk.DefaultKioskManager
import com.raltalor.purple.android.kiosk.DefaultKioskNavigator
import com.raltalor.purple.android.kiosk.CurrentKioskContext
import com.raltalor.purple.android.kiosk.PurpleActivityTracker
import com.raltalor.purple.android.kiosk.PurpleKioskActionUrlHandler
import com.raltalor.purple.android.kiosk.config.KioskConfigurationManager
import com.raltalor.purple.android.kiosk.purchases.CatalogPurchasesManager
import com.raltalor.purple.android.kiosk.purchases.NoSubscriptionCodesManager
import com.raltalor.purple.android.kiosk.purchases.PurchasesManager
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodesManager
import com.raltalor.purple.android.kiosk.purple.billing.BillingService
import com.raltalor.purple.android.lifecycle.ActivityLifecycleTracker
import com.raltalor.purple.android.push.PushManager
import com.raltalor.purple.android.tracking.PurpleTrackingManager
import com.raltalor.purple.android.tracking.TrackingManager
import com.raltalor.purple.android.ui.KioskFragmentFactory
import com.raltalor.purple.android.util.DialogDismissListener
import okhttp3.OkHttpClient
import java.io.File
import kotlin.concurrent.thread

/**
 * The start: creates each of the app's parts once, by hand, and sets them going.
 */
class PurpleApplication : Application(), DialogDismissListener {

    /**
     * Every property below is lateinit with a private setter: onCreate assigns each exactly once,
     * other code can only read it, and reading one before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var actionUrlManager: ActionUrlManager
        private set

    lateinit var pushManager: PushManager
        private set

    lateinit var deviceIdManager: DeviceIdManager
        private set

    lateinit var consentManagementPlatform: ConsentManagementPlatform
        private set

    lateinit var trackingManager: TrackingManager
        private set

    lateinit var activityLifecycleTracker: ActivityLifecycleTracker
        private set

    lateinit var bookmarkDatabase: BookmarkDatabase
        private set

    lateinit var bookmarkManager: BookmarkRepository
        private set

    lateinit var bookmarkStore: BookmarkStore
        private set

    lateinit var connectivityService: ConnectivityService
        private set

    lateinit var entitlementManager: EntitlementManager
        private set

    lateinit var accountService: AccountService
        private set

    lateinit var subscriptionCodesManager: SubscriptionCodesManager
        private set

    lateinit var catalogDatabase: CatalogDatabase
        private set

    lateinit var catalogRepository: GraphQLCatalogRepository
        private set

    lateinit var kioskNavigator: DefaultKioskNavigator
        private set

    lateinit var kioskManager: DefaultKioskManager
        private set

    lateinit var issueCleanupManager: DefaultIssueCleanupManager
        private set

    lateinit var persistentDataService: PersistentDataService
        private set

    lateinit var billingService: BillingService
        private set

    lateinit var purchasesManager: PurchasesManager
        private set

    lateinit var purpleActivityTracker: PurpleActivityTracker
        private set

    lateinit var kioskConfigurationManager: KioskConfigurationManager
        private set

    lateinit var contentAccessChecker: ContentAccessChecker
        private set

    lateinit var kioskActionUrlHandler: PurpleKioskActionUrlHandler
        private set

    /**
     * Handle of the thread started at the end of onCreate that runs purchasesManager.update();
     * join() or isAlive() on it tells whether that first update has finished.
     */
    lateinit var purchasesRestore: Thread
        private set

    /**
     * Read from string resources on every access; onCreate reads it once for the catalog
     * repository and once for the kiosk navigator.
     */
    val baseUrl: String
        get() = getString(R.string.base_url)

    val homeUrl: String
        get() = getString(R.string.home_url)

    override fun onCreate() {
        super.onCreate()
        actionUrlManager = ActionUrlManager()
        pushManager = PushManager()
        // Built before the tracking manager and LocaleUtils, because both take it.
        deviceIdManager = DeviceIdManager(this)
        consentManagementPlatform = ConsentManagementPlatform(this)
        // The trailing lambda turns its argument into the list of tracking services; here that
        // list holds only an AirshipTrackingService.
        trackingManager = PurpleTrackingManager(
            this, deviceIdManager, ConfigurationManager(this), actionUrlManager, pushManager, consentManagementPlatform
        ) { listOf(AirshipTrackingService(it)) }
        activityLifecycleTracker = ActivityLifecycleTracker(this, trackingManager)
        // build() only configures the database; Room opens bookmarks.db on its first query, so
        // this line does no disk work.
        bookmarkDatabase = Room.databaseBuilder(this, BookmarkDatabase::class.java, "bookmarks.db").build()
        bookmarkManager = PurpleBookmarkManager(this, bookmarkDatabase, trackingManager)
        bookmarkStore = SharedPrefsBookmarkStore(getSharedPreferences("bookmarks", Context.MODE_PRIVATE))
        // The !! turns a missing ConnectivityManager into a NullPointerException that stops
        // startup.
        connectivityService = ConnectivityService(getSystemService(ConnectivityManager::class.java)!!)
        // Fixed logged-out, no-account and no-codes implementations; the entitlement manager is
        // passed on to the purchases manager below.
        entitlementManager = LoggedOutEntitlementManager()
        accountService = NoAccountService()
        subscriptionCodesManager = NoSubscriptionCodesManager()
        catalogDatabase = CatalogDatabase.create(this, "catalog.db")
        // One OkHttpClient is shared by the catalog repository and the kiosk navigator, so both
        // use the same connection pool and threads.
        val httpClient = OkHttpClient()
        catalogRepository = GraphQLCatalogRepository(httpClient, baseUrl, catalogDatabase.catalogDao())
        kioskNavigator = DefaultKioskNavigator(File(filesDir, "content"), httpClient, baseUrl)
        kioskManager = DefaultKioskManager(kioskNavigator)
        // The number of issues kept comes from the integer resource issue_cleanup_max_issues
        // rather than being fixed in code.
        issueCleanupManager = DefaultIssueCleanupManager(kioskNavigator, resources.getInteger(R.integer.issue_cleanup_max_issues))
        // Preferences file named after the package, separate from the bookmarks preferences above.
        persistentDataService = PersistentDataService(getSharedPreferences(packageName, MODE_PRIVATE))
        billingService = BillingService()
        purchasesManager = CatalogPurchasesManager(
            this, catalogRepository, billingService, persistentDataService, entitlementManager, trackingManager
        )
        purpleActivityTracker = PurpleActivityTracker(this)
        kioskConfigurationManager = KioskConfigurationManager(this)
        contentAccessChecker = ContentAccessChecker()
        // Built last among the parts because it takes nearly all of them, plus a
        // CurrentKioskContext and a KioskFragmentFactory created only for it.
        kioskActionUrlHandler = PurpleKioskActionUrlHandler(
            kioskConfigurationManager, CurrentKioskContext(purpleActivityTracker), purpleActivityTracker, actionUrlManager,
            KioskFragmentFactory(), purchasesManager, LocaleUtils(this, deviceIdManager), trackingManager,
            contentAccessChecker, catalogRepository
        )
        kioskActionUrlHandler.register()
        // thread { } starts at once, so the purchases update runs alongside the rest of startup
        // and the first activity; onCreate does not wait for it.
        purchasesRestore = thread { purchasesManager.update() }
    }

    /**
     * Dialog dismissals that reach the Application are forwarded unchanged to the kiosk action URL
     * handler, a null fragment included.
     */
    override fun onDialogFragmentDismiss(dialogFragment: DialogFragment?, resultCode: Int) =
        kioskActionUrlHandler.onDialogFragmentDismiss(dialogFragment, resultCode)
}
