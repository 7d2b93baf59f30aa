/*
 * Stores bookmarks through a DAO, saves optional screenshots as PNG thumbnails under the app's
 * files directory, and reports additions and deletions to the tracking manager unless skipTracking
 * is set. Each create and delete path refreshes the HAS_BOOKMARKS user flag afterwards. Suspend
 * methods move their DAO and file work onto the IO dispatcher, while the observe methods return Rx
 * streams subscribed on the IO scheduler. Every write path casts the incoming Bookmark to
 * PurpleBookmark, so only instances from newBookmark are accepted; any other implementation throws
 * ClassCastException.
 */
package com.raltalor.purple.android.bookmarks

import android.content.Context
import android.graphics.Bitmap
import com.google.common.io.BaseEncoding
import com.raltalor.purple.android.tracking.TrackingManager
import com.raltalor.purple.android.tracking.app.events.BookmarkAddedEvent
import com.raltalor.purple.android.tracking.app.events.BookmarkDeletedEvent
import com.raltalor.purple.android.utils.bitmap.BitmapEncoder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils
import org.slf4j.LoggerFactory

class PurpleBookmarkManager(
    private val context: Context,
    private val bookmarkDatabase: BookmarkDatabase,
    private val trackingManager: TrackingManager,
) : BookmarkRepository {

    private val random = SecureRandom()

    /**
     * The DAO is first obtained in init, through updateHasBookmarksFlag, so building this class
     * opens the DAO at once.
     */
    private val bookmarkDaoLazy by lazy {
        bookmarkDatabase.bookmarkDao()
    }

    /**
     * Re-evaluated on every access; a failed mkdirs only logs a warning and still returns the
     * File.
     */
    private val thumbnailDirectory: File
        get() {
            return File(context.filesDir, "bookmarks").apply {
                if (!exists() && !mkdirs()) {
                    LOG.warn("Could not create bookmark thumbnails directory")
                }
            }
        }

    init {
        updateHasBookmarksFlag()
    }

    override fun newBookmark(): Bookmark {
        return PurpleBookmark()
    }

    override suspend fun deleteBookmarksForIssue(
        issueId: String,
        skipTracking: Boolean,
    ) {
        withContext(Dispatchers.IO) {
            val bookmarks = bookmarkDaoLazy.getAllForIssue(issueId)
            // Counts the bookmarks whose row was really removed: with 3 bookmarks and 2 removed,
            // allSucceeded is false and the warning is logged. An empty issue gives 0 == 0, so no
            // warning is logged.
            val deleted = bookmarks.count { deleteBookmark(it, skipTracking) }
            val allSucceeded = deleted == bookmarks.size
            updateHasBookmarksFlag()
            if (!allSucceeded) {
                LOG.warn("Could not delete all bookmarks for {}", issueId)
            }
        }
    }

    override suspend fun createBookmark(
        bookmark: Bookmark,
        skipTracking: Boolean,
    ): Bookmark {
        return withContext(Dispatchers.IO) {
            // Only PurpleBookmark instances are accepted; any other Bookmark type fails here
            // before anything is stored.
            bookmarkDaoLazy.insert(bookmark as PurpleBookmark)
            if (!skipTracking) {
                trackingManager.trackAction(BookmarkAddedEvent(bookmark))
            }
            updateHasBookmarksFlag()
            bookmark
        }
    }

    override suspend fun createBookmarkWithScreenshot(
        bookmark: Bookmark,
        bitmap: Bitmap?,
        skipTracking: Boolean,
    ): Bookmark {
        return withContext(Dispatchers.IO) {
            bookmark as PurpleBookmark
            if (bitmap != null) {
                // With a null bitmap no file is written and the thumbnail path is left as it was,
                // but the bookmark is still inserted.
                val file = File(thumbnailDirectory, generateRandomToken(5) + ".png")
                FileUtils.writeByteArrayToFile(file, BitmapEncoder.encode(bitmap))
                bookmark.thumbnailPath = file.absolutePath
            }
            bookmarkDaoLazy.insert(bookmark)
            if (!skipTracking) {
                trackingManager.trackAction(BookmarkAddedEvent(bookmark))
            }
            updateHasBookmarksFlag()
            bookmark
        }
    }

    override suspend fun deleteBookmarkById(
        id: String,
        skipTracking: Boolean,
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // An unknown id yields false without touching files or tracking.
            val bookmark = bookmarkDaoLazy.getById(id)
            if (bookmark != null) {
                deleteBookmark(bookmark, skipTracking)
            } else {
                false
            }
        }
    }

    override suspend fun getAllBookmarks(): List<Bookmark> {
        // Unlike the other suspend methods, this one does not switch dispatcher, so the DAO call
        // runs in the caller's context.
        return bookmarkDaoLazy.getAll()
    }

    override fun observeBookmarksForIssue(issueId: String): Single<List<Bookmark>> {
        return bookmarkDaoLazy
            .getForIssue(issueId)
            .subscribeOn(Schedulers.io())
            .cast(List::class.java) as Single<List<Bookmark>>
    }

    override fun observePage(
        issueId: String,
        page: Int,
    ): Flowable<List<Bookmark>> {
        return bookmarkDaoLazy
            .observePage(issueId, page)
            .subscribeOn(Schedulers.io())
            .cast(List::class.java) as Flowable<List<Bookmark>>
    }

    override fun deleteBookmarksForIssuePage(
        issueId: String,
        page: Int,
        skipTracking: Boolean,
    ): Boolean {
        // Blocks the calling thread until the page stream emits its first list, then deletes each
        // entry in that snapshot.
        val bookmarks = observePage(issueId, page).blockingFirst()
        val deleted = bookmarks.count { deleteBookmark(it, skipTracking) }
        val result = deleted == bookmarks.size
        updateHasBookmarksFlag()
        return result
    }

    /**
     * Unlike createBookmarkWithScreenshot, this runs on the caller's thread, always tracks the
     * addition, and turns any exception, including a failed cast, into a logged warning and a null
     * result.
     */
    override fun withThumbnail(
        bookmark: Bookmark,
        bitmap: Bitmap?,
    ): Bookmark? {
        return try {
            bookmark as PurpleBookmark
            // The File is built even when bitmap is null, but it is only written when a bitmap is
            // present.
            val file = File(thumbnailDirectory, generateRandomToken(5) + ".png")
            if (bitmap != null) {
                FileUtils.writeByteArrayToFile(file, BitmapEncoder.encode(bitmap))
                bookmark.thumbnailPath = file.absolutePath
            }
            bookmarkDaoLazy.insert(bookmark)
            trackingManager.trackAction(BookmarkAddedEvent(bookmark))
            updateHasBookmarksFlag()
            bookmark
        } catch (e: Exception) {
            LOG.warn("Error: {}", e.message, e)
            null
        }
    }

    private fun generateRandomToken(byteCount: Int): String {
        val bytes = ByteArray(byteCount)
        random.nextBytes(bytes)
        return BaseEncoding.base64Url().omitPadding().encode(bytes)
    }

    fun deleteBookmark(
        bookmark: Bookmark,
        skipTracking: Boolean,
    ): Boolean {
        // Success means exactly one row was deleted. The thumbnail file, the deletion event and
        // the flag refresh only happen in that case.
        if (bookmarkDaoLazy.delete(bookmark as PurpleBookmark) == 1) {
            val path = bookmark.thumbnailPath
            if (path != null && !path.isBlank()) {
                // Any failure to delete the file is ignored, so the result still reports the row
                // as removed.
                FileUtils.deleteQuietly(File(path))
            }
            if (!skipTracking) {
                trackingManager.trackAction(BookmarkDeletedEvent(bookmark))
            }
            updateHasBookmarksFlag()
            return true
        }
        return false
    }

    /**
     * Sets the tracking flag HAS_BOOKMARKS depending on whether there is at least one bookmark in the
     * database. The count is read once; each change to the bookmarks calls this again.
     */
    private fun updateHasBookmarksFlag() {
        // take(1) ends the subscription after the first count, so each call yields a single flag
        // update, delivered on the main thread.
        bookmarkDaoLazy
            .observeCount()
            .take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { count ->
                val hasBookmarks = count > 0
                trackingManager.setUserFlag(
                    "HAS_BOOKMARKS",
                    hasBookmarks,
                )
            }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(PurpleBookmarkManager::class.java)
    }
}
