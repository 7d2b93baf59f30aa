package com.raltalor.purple.android.kiosk

import androidx.fragment.app.DialogFragment
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Offers to delete the least recently changed downloads once more than [maxIssues] issues are stored.
 */
class IssueCleanupManager(private val kioskNavigator: KioskNavigator, val maxIssues: Int) {

    fun shouldShowCleanupDialog(): Single<Boolean> =
        Single.fromCallable { kioskNavigator.getLocalContentIds().size > maxIssues }.subscribeOn(Schedulers.io())

    fun createCleanupDialog(): DialogFragment = IssueCleanupDialog()

    fun cleanup() = kioskNavigator.getLocalContentIds().dropLast(maxIssues).forEach { kioskNavigator.removeContent(it) }
}
