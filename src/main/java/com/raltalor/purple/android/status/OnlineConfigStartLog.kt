package com.raltalor.purple.android.status

/**
 * Log message when calling onlineAppConfig()
 */
internal object OnlineConfigStartLog : Function0<String> {
    override fun invoke(): String {
        // Logged when onlineAppConfig is connected, before fetching the status.
        return "onlineAppConfig -> online"
    }
}
