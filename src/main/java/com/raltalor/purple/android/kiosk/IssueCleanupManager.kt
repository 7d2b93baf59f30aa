/*
 * The cleanup offer: first check whether to show it, then build its dialog.
 */
package com.raltalor.purple.android.kiosk

import androidx.fragment.app.DialogFragment
import io.reactivex.Single

interface IssueCleanupManager {
    fun shouldShowCleanupDialog(): Single<Boolean>

    fun createCleanupDialog(): DialogFragment
}
