/*
 * Reports whether the active network is connected; having no active network counts as not
 * connected.
 */
package com.raltalor.purple.android.commons.connectivity

import android.net.ConnectivityManager

class ConnectivityService(private val connectivityManager: ConnectivityManager) {

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true
}
