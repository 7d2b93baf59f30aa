/*
 * Sends tracking calls to a list of trackers built at construction. Each tracker is gated by
 * consent and by its own section of the bundled JSON configuration. Events reach only enabled
 * trackers that configure the event's key. User attributes are kept in a map and reach enabled
 * trackers that configure that attribute key. A consent update re-evaluates every configured
 * tracker, and a tracker that turns enabled receives all stored attributes. Each tracker call runs
 * on its own: an exception is logged and the remaining trackers still run.
 */
package com.raltalor.purple.android.tracking

import android.app.Application
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raltalor.purple.android.R
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.config.ConfigurationManager
import com.raltalor.purple.android.consent.ConsentManagementPlatform
import com.raltalor.purple.android.device.DeviceIdManager
import com.raltalor.purple.android.push.PushManager
import com.raltalor.purple.android.tracking.action.ActionEvent
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.tracking.view.ViewEvent
import java.util.concurrent.ConcurrentHashMap
import mu.KLogging

/**
 * [TrackingManager] that passes events and user attributes to its enabled trackers, with the settings
 * that the tracking configuration (res/raw/tracking.json) holds under each tracker's config key.
 *
 * @param createTrackers Builds the trackers from the [TrackingDependencies].
 */
class PurpleTrackingManager(
    application: Application,
    deviceIdManager: DeviceIdManager,
    configurationManager: ConfigurationManager,
    actionUrlManager: ActionUrlManager,
    pushManager: PushManager,
    private val consentManagementPlatform: ConsentManagementPlatform,
    createTrackers: (TrackingDependencies) -> List<Tracker>
) : TrackingManager {

    /**
     * The settings of one tracker: a [TrackingConfig] per event key and an [AttributeConfig] per
     * user attribute key.
     */
    data class TrackerSettings(
        val events: Map<String, TrackingConfig> = emptyMap(),
        val attributes: Map<String, AttributeConfig> = emptyMap()
    )

    companion object : KLogging() {
        /**
         * The key setUserId stores under; a tracker receives the id only if its attributes section
         * lists this key.
         */
        private const val USER_ID = "USER_ID"
    }

    /**
     * Parsed once at construction and keyed by each tracker's configKey; malformed JSON makes Gson
     * throw from the constructor.
     */
    private val settings: Map<String, TrackerSettings> =
        application.resources.openRawResource(R.raw.tracking).reader().use {
            Gson().fromJson(it, object : TypeToken<Map<String, TrackerSettings>>() {}.type)
        }

    /**
     * The trackers receive this manager among their dependencies.
     */
    private val trackers: List<Tracker> = createTrackers(
        TrackingDependencies(
            application, this, deviceIdManager, configurationManager, actionUrlManager, pushManager,
            consentManagementPlatform
        )
    )

    /**
     * User id, properties and flags, handed on again to a tracker that becomes enabled.
     */
    private val userAttributes = ConcurrentHashMap<String, Any>()

    init {
        // Subscribed after every field is set, so an update delivered at subscription already
        // finds settings, trackers and userAttributes in place.
        consentManagementPlatform.consentUpdates().subscribe { updateConsent() }
    }

    private fun updateConsent() {
        // A tracker whose config key is missing from the configuration is never enabled.
        trackers.filter { settings.containsKey(it.configKey) }.forEach { tracker ->
            val wasEnabled = tracker.isEnabled
            // Each tracker reads the status for its own vendor id. Comparing isEnabled before and
            // after catches the switch from disabled to enabled.
            tracker.onConsentUpdated(consentManagementPlatform.getConsentStatus(tracker.vendorId))
            if (!wasEnabled && tracker.isEnabled) {
                // Only the newly enabled tracker gets the replay: setUserId("42"), called while it
                // was disabled, arrives now as USER_ID "42". Removed attributes are absent from
                // the map, so the replay never removes anything.
                userAttributes.forEach { (key, value) -> handOnAttribute(tracker, key, value) }
            }
        }
    }

    /**
     * All three setters share one map, so a property and a flag with the same key overwrite each
     * other.
     */
    override fun setUserId(id: String?) = setUserAttribute(USER_ID, id)

    override fun setUserProperty(key: String, value: String?) = setUserAttribute(key, value)

    override fun setUserFlag(key: String, value: Boolean) = setUserAttribute(key, value)

    private fun setUserAttribute(key: String, value: Any?) {
        // ConcurrentHashMap accepts no null values, so null removes the key instead of being
        // stored.
        if (value == null) userAttributes.remove(key) else userAttributes[key] = value
        // Disabled trackers are skipped here and catch up through updateConsent once enabled.
        trackers.filter { it.isEnabled }.forEach { handOnAttribute(it, key, value) }
    }

    private fun handOnAttribute(tracker: Tracker, key: String, value: Any?) {
        // A tracker with no settings, or whose attributes do not list the key, ignores the
        // attribute without error.
        val config = settings[tracker.configKey]?.attributes?.get(key) ?: return
        try {
            // Booleans keep their type, every other value goes through toString, and null asks the
            // tracker to remove the attribute.
            when (value) {
                null -> tracker.removeAttribute(key, config)
                is Boolean -> tracker.setAttribute(key, config, value)
                else -> tracker.setAttribute(key, config, value.toString())
            }
        } catch (e: Exception) {
            logger.error(e) { "Error setting attribute '$key' with tracker '${tracker.name}': ${e.message}" }
        }
    }

    override fun trackView(trackingEvent: ViewEvent) =
        track(trackingEvent) { tracker, config -> tracker.trackView(trackingEvent, config) }

    override fun trackAction(trackingEvent: ActionEvent) =
        track(trackingEvent) { tracker, config -> tracker.trackAction(trackingEvent, config) }

    override fun trackPurchase(trackingEvent: PurchaseEvent) =
        track(trackingEvent) { tracker, config -> tracker.trackPurchase(trackingEvent, config) }

    /**
     * Shared by the three track methods; the lambda calls the tracker method that matches the
     * event type.
     */
    private fun track(trackingEvent: TrackingEvent, trackWith: (Tracker, TrackingConfig) -> Unit) {
        trackers.filter { it.isEnabled }.forEach { tracker ->
            val config = settings[tracker.configKey]?.events?.get(trackingEvent.eventKey) ?: return@forEach
            // Catching per tracker keeps one failing tracker from stopping the others.
            try {
                trackWith(tracker, config)
            } catch (e: Exception) {
                logger.error(e) { "Error tracking $trackingEvent with tracker '${tracker.name}': ${e.message}" }
            }
        }
    }

    override fun getTrackers(): List<Tracker> = trackers

    /**
     * Deep links reach every tracker, enabled or not.
     */
    override fun handleDeepLink(uri: Uri) = trackers.forEach { it.handleDeepLink(uri) }

    /**
     * True once any tracker is enabled; with no trackers it is false.
     */
    override fun isTrackingEnabled(): Boolean = trackers.any { it.isEnabled }
}
