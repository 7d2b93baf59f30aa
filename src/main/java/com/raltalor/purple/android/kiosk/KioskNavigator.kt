/*
 * Single-issue calls return Completables, while list and stored-id calls suspend. State is read as
 * a stream or once. getIssueState needs a version, while loadIssueState accepts null, which
 * DefaultKioskNavigator treats as whichever version is stored.
 */
package com.raltalor.purple.android.kiosk

import com.raltalor.purple.android.kiosk.purple.model.Issue
import com.raltalor.purple.android.kiosk.purple.model.IssueIds
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Downloads issue content and reports its install state by content id.
 */
interface KioskNavigator {
    fun startDownload(issue: Issue): Completable

    suspend fun startDownloads(issues: List<Issue>)

    fun pauseDownload(issue: Issue): Completable

    fun observeIssueState(ids: IssueIds, version: Int?): Observable<IssueState>

    suspend fun getLocalContentIds(): List<String>

    suspend fun loadIssueState(contentId: String, version: Int?): IssueState

    fun getIssueState(contentId: String, version: Int): IssueState
}
