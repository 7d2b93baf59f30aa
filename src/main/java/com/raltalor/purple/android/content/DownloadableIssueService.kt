/*
 * Methods whose names start with local read stored issues only, and issueByAlias,
 * issueByExternalId, issueById and fetchIssues are their remote counterparts. Single-issue lookups
 * return Maybe, which completes empty when nothing matches, and list lookups return Single.
 */
package com.raltalor.purple.android.content

import com.raltalor.purple.android.kiosk.purple.model.Issue
import io.reactivex.Maybe
import io.reactivex.Single

/**
 * Looks up issues in the local catalog and, remotely, in the catalog API.
 */
interface DownloadableIssueService {
    fun localIssueByAlias(alias: String): Maybe<Issue>

    fun issueByAlias(alias: String): Maybe<Issue>

    fun localIssueByExternalId(externalId: String): Maybe<Issue>

    fun issueByExternalId(externalId: String): Maybe<Issue>

    fun localIssuesByIds(ids: List<String>): Single<List<Issue>>

    fun issueById(id: String): Maybe<Issue>

    fun fetchIssues(ids: List<String>): Single<List<Issue>>

    fun findIssue(id: String): Maybe<Issue>
}
