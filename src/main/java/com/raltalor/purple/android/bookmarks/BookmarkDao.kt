/*
 * Bookmark queries for three kinds of callers: an RxJava Single, coroutine suspend functions, and
 * Flowables that query again whenever the bookmarks table changes.
 */
package com.raltalor.purple.android.bookmarks

import io.reactivex.Flowable
import io.reactivex.Single

interface BookmarkDao : BaseDao<PurpleBookmark> {
    fun getForIssue(issueId: String): Single<List<PurpleBookmark>>

    suspend fun getAllForIssue(issueId: String): List<PurpleBookmark>

    suspend fun getAll(): List<PurpleBookmark>

    suspend fun getById(id: String): PurpleBookmark?

    fun observeCount(): Flowable<Long>

    fun observePage(issueId: String, page: Int): Flowable<List<PurpleBookmark>>
}
