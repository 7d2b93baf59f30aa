/*
 * Constant log text that onlineAppConfig logs when it finds the device offline.
 */
package com.raltalor.purple.android.status

internal object OnlineConfigOfflineLog : Function0<String> {
    override fun invoke(): String {
        return "onlineAppConfig -> offline"
    }
}
