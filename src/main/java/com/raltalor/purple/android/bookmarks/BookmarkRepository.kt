/*
 * Bookmark operations offered above the DAO, working with the Bookmark interface rather than the
 * stored entity. Reads come as an RxJava Single, a Flowable or suspend calls. The change methods
 * take a skipTracking flag, which defaults to false on deleteBookmarksForIssuePage and
 * createBookmark.
 */
package com.raltalor.purple.android.bookmarks

import android.graphics.Bitmap
import io.reactivex.Flowable
import io.reactivex.Single

interface BookmarkRepository {

    fun deleteBookmarksForIssuePage(issueId: String, page: Int, skipTracking: Boolean = false): Boolean

    suspend fun getAllBookmarks(): List<Bookmark>

    suspend fun deleteBookmarkById(id: String, skipTracking: Boolean): Boolean

    fun newBookmark(): Bookmark

    fun observeBookmarksForIssue(issueId: String): Single<List<Bookmark>>

    fun observePage(issueId: String, page: Int): Flowable<List<Bookmark>>

    suspend fun createBookmark(bookmark: Bookmark, skipTracking: Boolean = false): Bookmark

    suspend fun createBookmarkWithScreenshot(bookmark: Bookmark, bitmap: Bitmap?, skipTracking: Boolean): Bookmark

    suspend fun deleteBookmarksForIssue(issueId: String, skipTracking: Boolean)

    fun withThumbnail(bookmark: Bookmark, bitmap: Bitmap?): Bookmark?
}
