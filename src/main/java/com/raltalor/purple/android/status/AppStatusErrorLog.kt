/*
 * Lazily builds the appStatus error log text; a null exception message prints as "null".
 */
package com.raltalor.purple.android.status

internal class AppStatusErrorLog(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "appStatus -> error: ${exception.message}"
    }
}
