/*
 * Deletes an issue's local content as a Completable.
 */
package com.raltalor.purple.android.kiosk

import com.raltalor.purple.android.kiosk.purple.model.Issue
import io.reactivex.Completable

interface KioskManager {
    fun deleteIssue(issue: Issue): Completable
}
