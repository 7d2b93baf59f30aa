/*
 * Appends the package name, the DeviceIdManager id and the default locale's language tag to a
 * Uri.Builder, and returns that same builder for chaining.
 */
package com.raltalor.purple.android.commons.network

import android.content.Context
import android.net.Uri
import com.raltalor.purple.android.device.DeviceIdManager
import java.util.Locale

/**
 * Adds the parameters each request to the manager server carries: the app, the device and the locale.
 */
class LocaleUtils(private val context: Context, private val deviceIdManager: DeviceIdManager) {

    /**
     * Reading deviceId may create and store the id the first time.
     */
    fun appendRequestParameters(builder: Uri.Builder): Uri.Builder = builder
        .appendQueryParameter("bundleId", context.packageName)
        .appendQueryParameter("deviceId", deviceIdManager.deviceId)
        .appendQueryParameter("locale", currentLocale())

    companion object {
        // Static so Java callers need no instance; a German locale for Germany gives de-DE.
        @JvmStatic
        fun currentLocale(): String = Locale.getDefault().toLanguageTag()
    }
}
