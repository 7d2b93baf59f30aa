/*
 * Counts the stored packages on the IO dispatcher to decide whether to offer cleanup, and supplies
 * the dialog whose button calls cleanup.
 */
package com.raltalor.purple.android.kiosk

import androidx.fragment.app.DialogFragment
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.rxSingle

/**
 * Offers to delete the least recently changed downloads once more than [maxIssues] issues are stored.
 */
class DefaultIssueCleanupManager(private val kioskNavigator: DefaultKioskNavigator, val maxIssues: Int) : IssueCleanupManager {

    override fun shouldShowCleanupDialog(): Single<Boolean> =
        rxSingle(Dispatchers.IO) { kioskNavigator.getLocalContentIds().size > maxIssues }

    override fun createCleanupDialog(): DialogFragment = IssueCleanupDialog()

    /**
     * The local ids come least recently changed first, so dropLast keeps the newest maxIssues. For
     * example, 7 stored with maxIssues 5 removes the 2 oldest, and at or below the limit nothing
     * is removed.
     */
    suspend fun cleanup() = kioskNavigator.getLocalContentIds().dropLast(maxIssues).forEach { kioskNavigator.removeContent(it) }
}
