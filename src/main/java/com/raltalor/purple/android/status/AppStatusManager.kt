package com.raltalor.purple.android.status

import android.app.Application
import android.content.Intent
import androidx.annotation.VisibleForTesting
import androidx.core.net.toUri
import com.google.common.base.Supplier
import com.google.common.base.Suppliers
import com.google.gson.Gson
import com.raltalor.purple.android.commons.connectivity.ConnectivityService
import com.raltalor.purple.android.commons.network.LocaleUtils
import com.raltalor.purple.android.config.AppConfig
import com.raltalor.purple.android.config.AppConfigurationManager
import com.raltalor.purple.android.data.persistence.PersistentDataService
import java.net.HttpURLConnection
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Manages the online and offline state of the app. Re-fetches the app status and keeps the results cached.
 *
 * To fetch the app status, use [appStatus]. This method uses the [com.raltalor.purple.android.status.AppStatusAPI] to
 * retrieve the status from the network once every minute.
 *
 * @param application The [Application] used to retrieve the package name when creating the Intent to the Play Store.
 * @param appConfigurationManager The [AppConfigurationManager] used to build the storage keys and to apply the received configuration.
 * @param connectivityService The [ConnectivityService] used to determine if we have network access.
 * @param persistentDataService The [PersistentDataService] used to persist results from fetching the app status.
 * @param appStatusAPI The [AppStatusAPI] used to retrieve the app status.
 */
class AppStatusManager(
    private val application: Application,
    private val appConfigurationManager: AppConfigurationManager,
    private val connectivityService: ConnectivityService,
    private val persistentDataService: PersistentDataService,
    private val appStatusAPI: AppStatusAPI
) {

    /**
     * Serializes the AppConfig to a JSON string for persistence and reads it back in loadConfig.
     */
    private val gson = Gson()

    /**
     * Copy-on-write lets listeners be added or removed from other threads while notifyListeners
     * iterates.
     */
    private val listeners = CopyOnWriteArraySet<AppStatusListener>()

    /**
     * The key under which we store the status code.
     */
    private val statusKey
        get() = "status_${appConfigurationManager.configurationId()}"

    /**
     * The key under which we store the app status in form of a [AppConfig].
     */
    private val appStatusKey
        get() = "app_status_${appConfigurationManager.configurationId()}"

    /**
     * Convenience method for the [statusSupplier].
     */
    private val responseSupplier = { runBlocking { onlineAppConfig() } }

    /**
     * The [Supplier] used by the [com.raltalor.purple.android.status.AppStatusManager] to fetch the app status.
     * Currently, it uses [onlineAppConfig] and keeps the value cached for 1 minute.
     */
    private var statusSupplier = createStatusSupplier()

    /**
     * The last response that was resolved by [onlineAppConfig] while online.
     */
    private lateinit var lastResponse: AppGuardResponse

    // region status code state

    private fun saveStatusCode(statusCode: Int) {
        // The key includes the configuration id, so each configuration keeps its own status code.
        persistentDataService.putInt(statusKey, statusCode)
    }

    private fun loadStatusCode(): Int {
        a().c(RestoreStatusLog)
        // -1 is returned when nothing is stored; resolveStatus treats it as "no status code yet".
        return persistentDataService.getInt(statusKey, -1)
    }

    // endregion

    // region locale state

    private fun saveLocale() {
        // Stored only on a 200 response, so cached config is reused only under the same locale.
        persistentDataService.putString("PREF_APP_STATUS_LOCALE", LocaleUtils.currentLocale())
    }

    private fun loadLocale(): String {
        // Read only when the stored status code is 200, which is saved together with the locale.
        return persistentDataService.getString("PREF_APP_STATUS_LOCALE", null)!!
    }

    // endregion

    // region app config state

    private fun saveConfig(appConfig: AppConfig?) {
        if (appConfig != null) {
            // A null config removes the key, so loadConfig returns null instead of an older
            // config.
            persistentDataService.putString(appStatusKey, gson.toJson(appConfig))
        } else {
            persistentDataService.remove(appStatusKey)
        }
    }

    private fun loadConfig(): AppConfig? {
        // An absent key yields null without parsing.
        return persistentDataService.getString(appStatusKey, null)?.let {
            gson.fromJson(it, AppConfig::class.java)
        }
    }

    // endregion

    // region update url state

    private fun saveUpdateUrl(updateUrl: String) {
        // Unlike the status keys, this key does not include the configuration id.
        persistentDataService.putString("update_url", updateUrl)
    }

    private fun loadUpdateUrl(): String? {
        // Defaults to an empty string when no update URL has been stored.
        return persistentDataService.getString("update_url", "")
    }

    // endregion

    // region state resolver methods

    /**
     * Resolves the app status from the stored status code, using [statusCode] if none is stored yet.
     */
    private fun resolveStatus(statusCode: Int): AppGuardResponse {
        // The stored code wins; statusCode is used only when none is stored or the stored one is
        // not 200, 403 or 426.
        val storedStatusCode = loadStatusCode()
        return when (storedStatusCode) {
            // no status code has been stored yet
            -1 -> {
                // Persists the first code seen, so later calls resolve from it.
                saveStatusCode(statusCode)
                if (connectivityService.isConnected()) {
                    AppGuardResponse.createErrorResponse(statusCode)
                } else {
                    AppGuardResponse.createOfflineResponse()
                }
            }
            HttpURLConnection.HTTP_OK -> {
                val storedLocale = loadLocale()
                val currentLocale = LocaleUtils.currentLocale()
                // A locale change since the last 200 makes the stored config unusable.
                if (currentLocale == storedLocale) {
                    // we can use the stored configuration
                    AppGuardResponse.createSuccessResponse(loadConfig())
                } else {
                    AppGuardResponse.createLocaleChangedResponse()
                }
            }
            // A stored 403 or 426 keeps applying regardless of connectivity or the code passed in.
            HttpURLConnection.HTTP_FORBIDDEN -> {
                AppGuardResponse.createForbiddenResponse()
            }
            426 -> {
                AppGuardResponse.createUpdateRequiredResponse(loadUpdateUrl())
            }
            else -> {
                // Replaces an unrecognised stored code with the new one.
                saveStatusCode(statusCode)
                if (connectivityService.isConnected()) {
                    AppGuardResponse.createErrorResponse(statusCode)
                } else {
                    AppGuardResponse.createOfflineResponse()
                }
            }
        }
    }

    /**
     * Resolves a [AppGuardResponse] based on the given [Response].
     *
     * This method delegates to [resolveStatus] if the `code` of the response is different to
     * - [HTTP_OK][HttpURLConnection.HTTP_OK] (resolves to [AppGuardResponse.createSuccessResponse])
     * - [HTTP_FORBIDDEN][HttpURLConnection.HTTP_FORBIDDEN] (resolves to [AppGuardResponse.createForbiddenResponse])
     * - `426` (resolves to [AppGuardResponse.createUpdateRequiredResponse])
     */
    private fun handleConfigResponse(response: Response<AppConfig>): AppGuardResponse {
        // Only 200, 403 and 426 are persisted directly; other codes fall back to stored state.
        return when (response.code()) {
            200 -> {
                val config = response.body()
                // The status code is saved before the locale and config.
                saveStatusCode(response.code())
                saveLocale()
                saveConfig(config)
                AppGuardResponse.createSuccessResponse(config)
            }
            426 -> { // update
                try {
                    saveStatusCode(response.code())
                    // The error body holds the update URL as plain text; a missing body throws and
                    // is caught below.
                    val updateUrl = response.errorBody()!!.string()
                    saveUpdateUrl(updateUrl)
                    AppGuardResponse.createUpdateRequiredResponse(updateUrl)
                } catch (e: Exception) {
                    // Any failure still reports update required, but with no URL.
                    AppGuardResponse.createUpdateRequiredResponse(null)
                }
            }
            403 -> {
                saveStatusCode(response.code())
                AppGuardResponse.createForbiddenResponse()
            }
            else -> {
                resolveStatus(response.code())
            }
        }
    }

    // endregion

    private fun notifyListeners(appStatus: AppGuardResponse) {
        // Iterates a snapshot copy, so a listener may unregister itself during the callback;
        // callback order is not kept.
        for (listener in HashSet(listeners)) {
            listener.onAppStatusChanged(appStatus)
        }
    }

    /**
     * Each call yields a new memoizer with an empty cache, so its first get() fetches again.
     */
    private fun createStatusSupplier() =
        memoizeWithExpiration(responseSupplier, 1L, TimeUnit.MINUTES)

    private fun <T> memoizeWithExpiration(supplier: () -> T, duration: Long, unit: TimeUnit): Supplier<T> {
        // Guava caches the supplier's result for the given duration and calls it again on the
        // first get() after expiry.
        return Suppliers.memoizeWithExpiration(supplier, duration, unit)
    }

    // region public API & helper methods

    /**
     * Returns the app status. This is the main method for this [AppStatusManager]. It either refreshes the stored
     * [AppGuardResponse] or uses the stored response based on several conditions. See [resolveStatus].
     *
     * @return a [AppGuardResponse] based on the stored configuration and network state.
     */
    suspend fun appStatus(): AppGuardResponse {
        return try {
            a().c(AppStatusStartLog)
            // The supplier blocks via runBlocking, so it runs inside withContext instead of the
            // caller's context.
            withContext(Dispatchers.b()) {
                statusSupplier.get().also {
                    AppStatusManager.a().c(AppStatusResultLog(it))
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            a().a(AppStatusErrorLog(exception))
            // On any failure, falls back to stored state; an unrecognised stored code gets
            // overwritten with -1.
            resolveStatus(-1)
        }
    }

    /**
     * Creates an [Intent] to navigate to GooglePlay Store using the [application].
     */
    fun createPlayStoreIntent(): Intent {
        val viewIntent = Intent(Intent.ACTION_VIEW)
        // Points the Play Store details page at this app's package name.
        viewIntent.data = "https://play.google.com/store/apps/details?id=${application.packageName}".toUri()
        // Restricts the intent to the Play Store app rather than any browser.
        viewIntent.setPackage("com.android.vending")
        return viewIntent
    }

    /**
     * Returns the [statusSupplier]. Use this [Supplier] to retrieve the [AppGuardResponse]
     * maually instead of calling [appStatus].
     */
    fun getStatusSupplier(): Supplier<AppGuardResponse> = statusSupplier

    /**
     * Retrieves an [AppGuardResponse] by using the [AppStatusAPI].
     */
    @VisibleForTesting
    internal suspend fun onlineAppConfig(): AppGuardResponse {
        // Offline path never calls the API and leaves lastResponse unchanged.
        return if (!connectivityService.isConnected()) {
            a().c(OnlineConfigOfflineLog)
            resolveStatus(-1).also {
                // Only an OK result pushes a config into the configuration manager.
                if (it.responseCode == AppGuardResponseCode.OK) {
                    appConfigurationManager.updateAppConfig(it.appConfig)
                }
                notifyListeners(it)
            }
        } else {
            a().c(OnlineConfigStartLog)
            appStatusAPI.fetchAppStatus()
                .let { response ->
                    handleConfigResponse(response)
                }.also {
                    a().c(OnlineConfigResultLog(it))
                    // Assigned only on the online path.
                    lastResponse = it
                    if (it.responseCode == AppGuardResponseCode.OK) {
                        appConfigurationManager.updateAppConfig(it.appConfig)
                    }
                    notifyListeners(it)
                }
        }
    }

    /**
     * Re-generates the [statusSupplier] and thus re-fetches the app status.
     */
    fun refresh() {
        // A supplier obtained earlier via getStatusSupplier keeps its old cache.
        statusSupplier = createStatusSupplier()
    }

    // endregion

    companion object : l.c()

}
