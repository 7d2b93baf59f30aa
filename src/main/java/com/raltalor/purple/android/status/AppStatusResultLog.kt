/*
 * Lazily formats the appStatus result into a log line using the response's string form.
 */
package com.raltalor.purple.android.status

internal class AppStatusResultLog(private val appStatus: AppGuardResponse) : Function0<String> {
    override fun invoke(): String {
        return "appStatus -> $appStatus"
    }
}
