/*
 * Supplies a feedback email's config, subject and body as cold Observables that do nothing until
 * subscribed. Each value is read first from a file fetched through appResourcesManager, and if
 * that yields nothing it falls back to a bundled raw resource. The first value obtained is stored
 * in a field, so later calls emit it without reading anything again. Subject and body are Mustache
 * templates, rendered on every call against a freshly built placeholder map of labels, app, device
 * and connection details.
 */
package com.raltalor.purple.android.feedback

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import com.raltalor.purple.android.core.res.RawResources
import com.raltalor.purple.android.core.res.StringResources
import com.raltalor.purple.android.device.DeviceIdManager
import com.raltalor.purple.android.error.ErrorReporter
import com.raltalor.purple.android.kiosk.KioskContext
import com.raltalor.purple.android.presenter.PresenterManager
import com.raltalor.purple.android.resources.AppResourcesManager
import com.raltalor.purple.android.tracking.TrackingManager
import com.raltalor.purple.android.ui.version.PurpleVersionBlock
import io.reactivex.Observable
import java.util.Locale
import mu.KLogging

class FeedbackEmailProvider(
    private val application: Application,
    private val appResourcesManager: AppResourcesManager,
    private val deviceIdManager: DeviceIdManager,
    private val kioskContext: KioskContext,
    private val presenterManager: PresenterManager,
    private val trackingManager: TrackingManager,
    private val errorReporter: ErrorReporter
) {

    companion object : KLogging() {
        private const val CONFIG_FILE_NAME = "email_feedback_config.json"
        private const val BODY_TEMPLATE_FILE_NAME = "email_feedback_body.mustache"
        private const val SUBJECT_TEMPLATE_FILE_NAME = "email_feedback_subject.mustache"

        /**
         * Also used by loadConfigFile as the key of its error report.
         */
        fun getConfigFileName(): String = CONFIG_FILE_NAME
    }

    /**
     * These three caches are null until a load emits, are set only in the load methods' doOnNext,
     * and are not reset in this class.
     */
    private var cachedEmailConfig: FeedbackEmailConfig? = null
    private var cachedEmailSubjectTemplate: String? = null
    private var cachedEmailBodyTemplate: String? = null

    private fun loadEmailConfig(): Observable<FeedbackEmailConfig> {
        // concatWith subscribes to the bundled default only if the file source completes without
        // an item, and take(1) keeps the first value; e.g. a malformed config file is reported,
        // turned into an empty stream, and the default is parsed instead.
        return Observable.defer {
            loadConfigFile()
                .concatWith(loadDefaultConfig())
                .take(1)
        }.doOnNext { cachedEmailConfig = it }
    }

    private fun loadEmailSubjectTemplate(): Observable<String> {
        return Observable.defer {
            loadSubjectTemplateFile()
                .concatWith(loadDefaultSubjectTemplate())
                .take(1)
        }.doOnNext { cachedEmailSubjectTemplate = it }
    }

    private fun loadBodyTemplateFile(): Observable<String> {
        // Any failure here, such as a missing or unreadable file, becomes an empty stream so the
        // caller's fallback takes over; it is not reported.
        return appResourcesManager
            .getFile(BODY_TEMPLATE_FILE_NAME)
            .map { file -> file.readText() }
            .onErrorResumeNext(Observable.empty<String>())
    }

    private fun loadConfigFile(): Observable<FeedbackEmailConfig> {
        return appResourcesManager
            .getFile(CONFIG_FILE_NAME)
            .map { file -> file.readText() }
            .map { FeedbackEmailConfig.fromJson(it) }
            .doOnError { errorReporter.report(ErrorReporter.Report(getConfigFileName(), it)) }
            .onErrorResumeNext(Observable.empty())
    }

    private fun loadSubjectTemplateFile(): Observable<String> {
        return appResourcesManager
            .getFile(SUBJECT_TEMPLATE_FILE_NAME)
            .map { file -> file.readText() }
            .onErrorResumeNext(Observable.empty())
    }

    /**
     * Gives e.g. "MOBILE LTE", or "WIFI" when the subtype name is empty, since trim removes the
     * trailing space; with no active network it returns "UNKNOWN".
     */
    private fun getConnectionType(): String {
        val connectivityManager =
            application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivityManager.activeNetworkInfo
        if (info != null) {
            val connection = "${info.typeName} ${info.subtypeName}"
            return connection.trim()
        }
        return "UNKNOWN"
    }

    private fun buildPlaceholders(): Map<String, CharSequence> {
        val resources = application.resources
        // Yields "Android".
        val platform = "android".capitalize(Locale.ROOT)
        // When the call's result or its versionName is null, "Unknown" is used.
        val webViewVersion = f.x.a.a(application)?.versionName ?: "Unknown"
        // Keys must match the names used in the templates; every value, including the connection
        // type and version block, is computed anew each time this map is built.
        return mapOf(
            "appName" to resources.getString(StringResources.APP_NAME),
            "appVersionLabel" to resources.getString(StringResources.APP_VERSION_LABEL),
            "appVersion" to resources.getString(StringResources.APP_VERSION),
            "connectionLabel" to resources.getString(StringResources.CONNECTION_LABEL),
            "connection" to getConnectionType(),
            "deviceIdLabel" to resources.getString(StringResources.DEVICE_ID_LABEL),
            "deviceId" to deviceIdManager.getDeviceId(),
            "deviceModelLabel" to resources.getString(StringResources.DEVICE_MODEL_LABEL),
            "deviceModel" to Build.MODEL,
            "deviceSectionLabel" to resources.getString(StringResources.DEVICE_SECTION_LABEL),
            "manufacturerLabel" to resources.getString(StringResources.MANUFACTURER_LABEL),
            "manufacturer" to Build.MANUFACTURER,
            "osVersionLabel" to resources.getString(StringResources.OS_VERSION_LABEL),
            "osVersion" to "${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})",
            "purpleVersionBlock" to PurpleVersionBlock.build(
                application,
                kioskContext,
                presenterManager.getPresenters(),
                trackingManager.getTrackers()
            ),
            "platform" to platform,
            "versionSectionLabel" to resources.getString(StringResources.VERSION_SECTION_LABEL),
            "webViewVersion" to webViewVersion,
            "webViewVersionLabel" to resources.getString(StringResources.WEB_VIEW_VERSION_LABEL)
        )
    }

    private fun loadDefaultBodyTemplate(): Observable<String> {
        // defer delays reading the raw resource until subscription, which happens only when the
        // file source was empty; use closes the reader, and read errors reach the subscriber
        // because nothing here catches them.
        return Observable.defer {
            val value = application.resources
                .openRawResource(RawResources.DEFAULT_FEEDBACK_EMAIL_BODY)
                .bufferedReader()
                .use { it.readText() }
            Observable.just(value)
        }
    }

    private fun loadDefaultConfig(): Observable<FeedbackEmailConfig> {
        return Observable.defer {
            val value = application.resources
                .openRawResource(RawResources.DEFAULT_FEEDBACK_EMAIL_CONFIG)
                .bufferedReader()
                .use { it.readText() }
            // A parse failure of the bundled config errors the whole stream, as there is no
            // further fallback.
            Observable.just(FeedbackEmailConfig.fromJson(value))
        }
    }

    private fun loadDefaultSubjectTemplate(): Observable<String> {
        return Observable.defer {
            val value = application.resources
                .openRawResource(RawResources.DEFAULT_FEEDBACK_EMAIL_SUBJECT)
                .bufferedReader()
                .use { it.readText() }
            Observable.just(value)
        }
    }

    private fun loadEmailBodyTemplate(): Observable<String> {
        return Observable.defer {
            loadBodyTemplateFile()
                .concatWith(loadDefaultBodyTemplate())
                .take(1)
        }.doOnNext { cachedEmailBodyTemplate = it }
    }

    private fun observeCachedEmailBodyTemplate(): Observable<String> {
        // defer reads the field at subscription time rather than call time, so a cache filled
        // after this call is still seen; a null cache gives an empty stream and lets concatWith
        // move on to loading.
        return Observable.defer {
            cachedEmailBodyTemplate?.let {
                Observable.just(it)
            } ?: Observable.empty()
        }
    }

    private fun observeCachedEmailConfig(): Observable<FeedbackEmailConfig> {
        return Observable.defer {
            cachedEmailConfig?.let {
                Observable.just(it)
            } ?: Observable.empty()
        }
    }

    private fun observeCachedEmailSubjectTemplate(): Observable<String> {
        return Observable.defer {
            cachedEmailSubjectTemplate?.let {
                Observable.just(it)
            } ?: Observable.empty()
        }
    }

    /**
     * When a cached config exists it is emitted and take(1) completes before loadEmailConfig is
     * ever subscribed.
     */
    fun getEmailConfig(): Observable<FeedbackEmailConfig> {
        return observeCachedEmailConfig()
            .concatWith(loadEmailConfig())
            .take(1)
    }

    fun getEmailBody(): Observable<String> {
        return observeCachedEmailBodyTemplate()
            .concatWith(loadEmailBodyTemplate())
            .take(1)
            .map {
                // nullValue and defaultValue set to empty make null or unknown placeholders render
                // as empty text instead of failing; the template is compiled again on every call.
                val escapedTemplate = com.samskivert.mustache.Mustache
                    .compiler()
                    .nullValue("")
                    .defaultValue("")
                    .compile(it)
                escapedTemplate.execute(buildPlaceholders())
            }
    }

    fun getEmailSubject(): Observable<String> {
        return observeCachedEmailSubjectTemplate()
            .concatWith(loadEmailSubjectTemplate())
            .take(1)
            .map {
                // Same rendering as the body, so subject and body share one set of placeholder
                // names.
                val escapedTemplate = com.samskivert.mustache.Mustache
                    .compiler()
                    .nullValue("")
                    .defaultValue("")
                    .compile(it)
                escapedTemplate.execute(buildPlaceholders())
            }
    }

}
