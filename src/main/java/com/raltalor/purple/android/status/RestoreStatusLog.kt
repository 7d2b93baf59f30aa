/*
 * Constant log text logged each time the stored status code is read.
 */
package com.raltalor.purple.android.status

internal object RestoreStatusLog : Function0<String> {
    override fun invoke(): String {
        return "restoreAppStatus"
    }
}
