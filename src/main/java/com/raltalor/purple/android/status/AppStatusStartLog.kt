package com.raltalor.purple.android.status

/**
 * Log message when calling appStatus().
 */
internal object AppStatusStartLog : Function0<String> {
    /**
     * Fixed message logged at the start of every appStatus call.
     */
    override fun invoke(): String {
        return "appStatus"
    }
}
