/*
 * Connects the app's tracking, push and action URL layers to the Airship SDK. The constructor
 * registers the service as a push listener and action URL handler, and enable() then sets up
 * Firebase and Airship once. Each of those setups is a double-checked flag under the instance
 * lock. After setup, enable() turns on data collection and push, creates the notification channel
 * and sets the named user to the device id. Action, purchase and view events become Airship custom
 * events; the last tracked view name is added to later action events. Attribute calls edit the
 * named user's attributes or tag groups.
 */
package com.raltalor.purple.android.app.tracking.airship

import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlHandler
import com.raltalor.purple.android.config.ReleaseMode
import com.raltalor.purple.android.push.PushManager
import com.raltalor.purple.android.push.PushMessage
import com.raltalor.purple.android.tracking.AttributeConfig
import com.raltalor.purple.android.tracking.BaseTrackingService
import com.raltalor.purple.android.tracking.TrackingConfig
import com.raltalor.purple.android.tracking.TrackingDependencies
import com.raltalor.purple.android.tracking.action.ActionEvent
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.tracking.view.ViewEvent
import com.urbanairship.AirshipConfigOptions
import com.urbanairship.UAirship
import com.urbanairship.analytics.CustomEvent
import java.util.regex.Pattern
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

class AirshipTrackingService(
    trackingServiceContext: TrackingDependencies
) :
    BaseTrackingService(trackingServiceContext), PushManager.PushListener, ActionUrlHandler {

    companion object : mu.KLogging() {

        private val messagesUrlPattern =
            Pattern.compile("purple://app/airship/messages/(.*)")

    }

    /**
     * Set only after the takeOff callback has delivered the instance; disable and handleActionUrl
     * read it to avoid touching Airship before then.
     */
    private var initialized = false

    /**
     * Tracks whether the Firebase setup step has already run, independent of Airship takeoff.
     */
    private var configured = false

    /**
     * Last name accepted by trackView, null until the first successful view; trackAction sends it
     * as the "view" property.
     */
    private var currentView: String? = null

    init {
        // Registration happens at construction, so push callbacks can reach this object before
        // enable() has run.
        trackingServiceContext.pushManager.registerPushListener(this)
        trackingServiceContext.actionUrlManager.addActionUrlHandler(this)
    }

    /**
     * The outer check skips the lock once set up; the inner check stops two threads that both
     * passed the outer check from initializing twice. The getApps check avoids a second
     * initializeApp when another component already created an app.
     */
    private fun initializeFirebase() {
        if (!configured) {
            synchronized(this) {
                if (!configured) {
                    if (FirebaseApp.getApps(this.application).isEmpty()) {
                        // Initialize Firebase only if no app has been initialized yet.
                        FirebaseApp.initializeApp(this.application)
                    }
                    configured = true
                }
            }
        }
    }

    /**
     * Firebase is set up before Airship takes off, and initialized becomes true only after takeoff
     * has fully completed.
     */
    private fun initializeOnce() {
        initializeFirebase()
        if (!initialized) {
            synchronized(this) {
                if (!initialized) {
                    // runBlocking holds the calling thread, still inside the lock, until
                    // initializeAirship returns. Other callers therefore wait on the lock rather
                    // than seeing a half-started Airship.
                    runBlocking {
                        initializeAirship()
                    }
                    initialized = true
                }
            }
        }
    }

    override fun onPushTokenReceived(token: String) {
        // Only the application is passed on; the token argument itself is not handed to Airship.
        com.urbanairship.push.fcm.AirshipFirebaseIntegration.processNewToken(trackingServiceContext.application)
    }

    override fun onPushMessageReceived(pushMessage: PushMessage) {
        val message = pushMessage.payload
        // Payloads of any other type are ignored.
        if (message is RemoteMessage) {
            // forward remote message to Airship
            com.urbanairship.push.fcm.AirshipFirebaseIntegration.processMessageSync(trackingServiceContext.application, message)
        }
    }

    override fun getConfigKey(): String = "airship"

    override fun getName() = "Tracking (Airship)"

    override fun disable() {
        // Returning early keeps the lazy airship property from being resolved before takeoff.
        if (!initialized) {
            return
        }
        airship.setDataCollectionEnabled(false)
    }

    override fun enable() {
        // Repeated enable() calls re-apply every setting below, but initialization runs once. The
        // channel id must match the one given to setNotificationChannel in initializeAirship.
        initializeOnce()

        val notificationChannel = com.urbanairship.push.notifications.NotificationChannelCompat(
            "notifications_airship",
            trackingServiceContext.application.getString(R.string.default_notification_channel_name),
            NotificationManagerCompat.IMPORTANCE_DEFAULT
        )

        airship.setDataCollectionEnabled(true)

        airship.getPushManager().apply {
            setPushEnabled(true)
            setUserNotificationsEnabled(true)
            setPushTokenRegistrationEnabled(true)
            getNotificationChannelRegistry().createNotificationChannel(notificationChannel)
        }

        // Attribute and tag edits in this class go through the named user, so they are stored
        // under this device id.
        airship.getNamedUser().setId(trackingServiceContext.deviceIdManager.deviceId)
    }

    private suspend fun initializeAirship() {
        // The same key and secret fill both the development and production slots; setInProduction
        // decides which slot applies, based on the release mode.
        val appKey = application.getString(R.string.tracking_airship_app_key)
        val appSecret = application.getString(R.string.tracking_airship_app_secret)
        val options = AirshipConfigOptions.newBuilder().run {
            setDevelopmentAppKey(appKey)
            setDevelopmentAppSecret(appSecret)
            setProductionAppKey(appKey)
            setProductionAppSecret(appSecret)

            setInProduction(trackingServiceContext.configurationManager.releaseMode == ReleaseMode.RELEASE)

            // The "*" entry admits every URL.
            setUrlAllowList(arrayOf("*"))
            setFcmSenderId(application.getString(R.string.firebase_gcm_sender_id))

            setNotificationChannel("notifications_airship")

            // Opt-in mode ties data collection to the setDataCollectionEnabled calls in enable and
            // disable.
            setDataCollectionOptInEnabled(true)

            setAnalyticsEnabled(true)

            // Logging is verbose in development and limited to warnings in production.
            setDevelopmentLogLevel(Log.VERBOSE)
            setProductionLogLevel(Log.WARN)

            build()
        }
        // Suspends until the callback given to UAirship.takeOff hands over the instance. The runBlocking
        // in initializeOnce does not return before that callback runs.
        val airship = suspendCoroutine<UAirship> { continuation ->
            UAirship.takeOff(
                application,
                options
            ) { airship ->
                continuation.resume(airship)
            }
        }
        // Deep links opened from Airship content go back into the app's action URL manager, which
        // can route them to handleActionUrl here.
        airship.setDeepLinkListener(
            { deepLink ->
                trackingServiceContext.actionUrlManager.handleActionUrl(deepLink)
            }
        )
    }

    override fun getOpenSourceNotices(): Collection<de.psdev.licensesdialog.model.Notice> =
        emptyList()

    /**
     * Both the exact "all" URL and the per-message pattern are advertised to the action URL
     * manager.
     */
    override fun getSupportedActionUrls(): List<Pattern> =
        listOfNotNull(
            Pattern.compile("purple://app/airship/messages/all"),
            messagesUrlPattern
        )

    override fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        // The message center exists only once Airship has taken off.
        if (!initialized) {
            return false
        }
        val url = actionUrl.actionUri.toString()
        var handled = true
        when (url) {
            "purple://app/airship/messages/all" -> com.urbanairship.messagecenter.MessageCenter.shared()
                .showMessageCenter()
            else -> {
                val matcher = messagesUrlPattern.matcher(url)
                if (matcher.matches()) {
                    com.urbanairship.messagecenter.MessageCenter.shared().showMessageCenter(matcher.group(1))
                } else {
                    handled = false
                }
            }
        }
        return handled
    }

    override fun removeAttribute(key: String, attributeConfig: AttributeConfig) {
        logger.trace { "removeAttribute[key=$key, attributeConfig=$attributeConfig" }
        // A missing or non-string "name" becomes empty, and the call then does nothing.
        val name: String = (attributeConfig.properties["name"] as? String).orEmpty()
        if (name.isNotBlank()) {
            airship.getNamedUser().editAttributes().run {
                removeAttribute(name)
                apply()
            }
        }
    }

    override fun setAttribute(key: String, attributeConfig: AttributeConfig, value: String) {
        logger.trace { "setAttribute[key=$key, attributeConfig=$attributeConfig, value=$value]" }
        val name: String = (attributeConfig.properties["name"] as? String).orEmpty()
        if (name.isNotBlank()) {
            airship.getNamedUser().editAttributes().run {
                setAttribute(name, value)
                apply()
            }
        }
    }

    override fun trackAction(trackingEvent: ActionEvent, trackingConfig: TrackingConfig) {
        logger.trace { "trackAction[trackingEvent=$trackingEvent, trackingConfig=$trackingConfig]" }
        val actionTemplate: String? = trackingConfig.properties["action"] as? String
        // The action template is filled from the event's optional parameters; a null, empty or
        // blank result means nothing is sent.
        val action: String = actionTemplate.applyTemplate(trackingEvent.optionalParameters).orEmpty()
        if (action.isNotBlank()) {
            logger.trace { "trackAction[trackingEvent=$trackingEvent, trackingConfig=$trackingConfig] -> tracking as '$action'" }
            val eventBuilder = CustomEvent.newBuilder(action).apply {
                // Each configured parameter is templated the same way, and blank results are left
                // out rather than sent as empty properties.
                trackingConfig.parameters.entries.forEach {
                    val key = it.key
                    val value =
                        it.value.applyTemplate(trackingEvent.optionalParameters).orEmpty()
                    if (value.isNotBlank()) {
                        addProperty(key, value)
                    }
                }

                // Attaches the view name most recently recorded by trackView, if there is one.
                currentView?.let {
                    addProperty("view", it)
                }
            }
            airship.getAnalytics().addEvent(eventBuilder.build())
        }
    }

    override fun trackPurchase(purchaseEvent: PurchaseEvent, purchaseConfig: TrackingConfig) {
        logger.trace { "trackPurchase[purchaseEvent=$purchaseEvent, purchaseConfig=$purchaseConfig]" }
        val actionTemplate: String? = purchaseConfig.properties["action"] as? String
        // Same templating and blank check as trackAction, but no view property is added.
        val action: String = actionTemplate.applyTemplate(purchaseEvent.optionalParameters).orEmpty()
        if (action.isNotBlank()) {
            logger.trace { "trackPurchase[purchaseEvent=$purchaseEvent, purchaseConfig=$purchaseConfig] -> tracking as '$action'" }
            val eventBuilder = CustomEvent.newBuilder(action).apply {
                purchaseConfig.parameters.entries.forEach {
                    val key = it.key
                    val value =
                        it.value.applyTemplate(purchaseEvent.optionalParameters).orEmpty()
                    if (value.isNotBlank()) {
                        addProperty(key, value)
                    }
                }
                // The purchase price becomes the event value, alongside the templated properties.
                setEventValue(purchaseEvent.price)
            }
            airship.getAnalytics().addEvent(eventBuilder.build())
        }
    }

    override fun trackView(viewEvent: ViewEvent, viewConfig: TrackingConfig) {
        logger.trace { "trackView[viewEvent=$viewEvent, viewConfig=$viewConfig]" }
        // A null or blank template ends the call before any templating happens.
        val nameTemplate: String? = viewConfig.properties["name"] as String?
        if (nameTemplate.isNullOrBlank()) {
            return
        }
        val name: String = nameTemplate.applyTemplate(viewEvent.optionalParameters).orEmpty()
        if (name.isNotBlank()) {
            logger.trace { "trackView[viewEvent=$viewEvent, viewConfig=$viewConfig] -> tracking as '$name'" }
            // Each accepted view is recorded twice: as a screen and as a "View entered" custom
            // event carrying the name. currentView changes only on this path.
            airship.getAnalytics().trackScreen(name)
            val eventBuilder = CustomEvent.Builder("View entered").apply {
                addProperty("view", name)
            }
            airship.getAnalytics().addEvent(eventBuilder.build())

            currentView = name
        }
    }

    /**
     * Boolean attributes become tags rather than attributes. The tag is the "name" property, and
     * the group comes from the parameters map, not the properties. For example, name "news",
     * tag_group "prefs" and true call addTag("prefs", "news"), while false calls removeTag with
     * the same arguments.
     */
    override fun setAttribute(key: String, attributeConfig: AttributeConfig, value: Boolean) {
        logger.trace { "setAttribute[key=$key, attributeConfig=$attributeConfig, value=$value]" }
        val name: String = (attributeConfig.properties["name"] as? String).orEmpty()
        val tagGroup: String = (attributeConfig.parameters["tag_group"] as? String).orEmpty()
        if (name.isNotBlank() && tagGroup.isNotBlank()) {
            airship.getNamedUser().editTagGroups().run {
                if (value) {
                    addTag(tagGroup, name)
                } else {
                    removeTag(tagGroup, name)
                }
                apply()
            }
        }
    }

    /**
     * Resolved on first use, so the first access should come after takeoff.
     */
    private val airship by lazy { UAirship.shared() }

    override fun getVendorId(): String =
        vendorIdLazy.value

    /**
     * The resource string is read once, on the first getVendorId call.
     */
    private val vendorIdLazy = lazy {
        application.getString(R.string.cmp_vendor_id_airship)
    }

    override fun getVersionInfo(): String =
        versionInfoLazy.value

    /**
     * Joins the two resource strings, so a name "1.2" and a code "abc" give "1.2 (abc)"; the
     * result is computed once.
     */
    private val versionInfoLazy =
        lazy {
            val versionName = application.getString(R.string.tracking_airship_version)
            val versionCode = application.getString(R.string.tracking_airship_scm_version)
            "$versionName ($versionCode)"
        }

}
