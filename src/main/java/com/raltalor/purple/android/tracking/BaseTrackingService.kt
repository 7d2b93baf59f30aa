package com.raltalor.purple.android.tracking

import android.content.res.Resources
import android.net.Uri
import com.google.common.base.Strings
import com.raltalor.purple.android.consent.ConsentStatus
import java.util.Locale
import mu.KLogging

/**
 * Base [Tracker] implementation that specifies some common features.
 *
 * @param trackingServiceContext The dependencies.
 */
abstract class BaseTrackingService(
    protected val trackingServiceContext: TrackingDependencies
) : Tracker {

    /**
     * Subclasses can read the application but not replace it; the enabled flag below can only be
     * changed by onConsentUpdated and is read through isEnabled().
     */
    protected val application = trackingServiceContext.application
    private var enabled = false

    /**
     * Tries to enable this service.
     */
    abstract fun enable()

    /**
     * Disables this service.
     */
    abstract fun disable()

    /**
     * If the consent status is given as [ConsentStatus.GRANTED], this tracker tries to enable.
     * If the consent status is given as [ConsentStatus.NOT_GRANTED], this tracker tries to disable.
     * For any other consent status, this tracker remains as before.
     */
    override fun onConsentUpdated(consentStatus: ConsentStatus) {
        Companion.logger.trace { "onConsentUpdated to $consentStatus for ${this::class.java.simpleName}" }
        when (consentStatus) {
            ConsentStatus.GRANTED -> {
                // Repeated GRANTED updates do not call enable() a second time while the tracker is
                // enabled.
                if (!isEnabled) {
                    try {
                        enable()
                        // Set only after enable() returns, so a failed enable leaves the tracker
                        // disabled and the next GRANTED update tries again.
                        enabled = true
                    } catch (e: Exception) {
                        Companion.logger.error(e) { "Error enabling tracker '$name': ${e.message}" }
                    }
                }
            }
            ConsentStatus.NOT_GRANTED -> {
                if (isEnabled) {
                    try {
                        disable()
                    } catch (e: Exception) {
                        Companion.logger.error(e) { "Error disabling tracker '$name': ${e.message}" }
                    } finally {
                        // Runs even when disable() throws, so the tracker always counts as
                        // disabled afterwards and a later GRANTED calls enable() again.
                        enabled = false
                    }
                }
            }
            else -> {
                // ignore
            }
        }
    }

    override fun handleDeepLink(uri: Uri) {
        // do nothing
    }

    /**
     * Extension function for a [String] that tries to apply the String as Mustache
     * template with the provided [optionalParameters].
     * The keys of [optionalParameters] are made upper case before the template is rendered.
     * A `null` or blank String is returned as it is.
     *
     * @param optionalParameters The Map of parameters that shall be used to populate
     * the template.
     */
    protected fun String?.applyTemplate(optionalParameters: Map<String, String>): String? {
        if (this.isNullOrBlank()) {
            return this
        }
        val mustacheEscapedTemplate = com.samskivert.mustache.Mustache.compiler().nullValue("").defaultValue("")
            .compile(Strings.nullToEmpty(this).trim())
        // Locale.ROOT keeps the upper-casing independent of the device locale. Keys that differ
        // only in case collide, and the later entry wins.
        val optionalParametersUPPERCASE = optionalParameters.mapKeys { it.key.uppercase(Locale.ROOT) }
        return mustacheEscapedTemplate.execute(optionalParametersUPPERCASE)
    }

    /**
     * Loads the open source notices from the notices file resource.
     *
     * @param resources  Application [Resources] that contain the license file.
     * @param resourceId Resource ID of the notices file.
     * @return            List of notices.
     */
    protected fun loadNoticesFromResource(resources: Resources, resourceId: Int): List<de.psdev.licensesdialog.model.Notice> {
        // Any failure while opening or reading the resource is logged and turns into an empty
        // list, so callers never see an exception.
        return try {
            val notices = resources.openRawResource(resourceId).use { inputStream ->
                de.psdev.licensesdialog.NoticesXmlParser.parse(inputStream)
            }

            notices.notices
        } catch (e: Exception) {
            Companion.logger.warn(e) { "Error loading notices: ${e.message}" }
            emptyList()
        }
    }

    override fun isEnabled(): Boolean = enabled

    companion object : KLogging()
}
