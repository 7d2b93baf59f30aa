package com.raltalor.purple.android.kiosk

import com.raltalor.purple.android.kiosk.purple.model.Issue
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * Manages the issues kept on the device.
 */
class DefaultKioskManager(private val kioskNavigator: DefaultKioskNavigator) : KioskManager {

    /**
     * Stops the issue's download and deletes its downloaded files.
     */
    override fun deleteIssue(issue: Issue): Completable =
        Completable.fromAction { kioskNavigator.removeContent(issue.issueId) }.subscribeOn(Schedulers.io())
}
