package com.raltalor.purple.android.bookmarks;

import android.graphics.Bitmap;

import io.reactivex.v;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface BookmarkRepository {

    final class BookmarkRepositoryDefaults {
        /**
         * Kotlin default-argument bridge. Value 2 in mask marks flag, the second parameter, as
         * omitted, and false is used in its place.
         */
        public static Object createBookmark$default(BookmarkRepository repository, Bookmark bookmark, boolean flag, Continuation continuation, int mask, Object handler) {
            // A non-null handler marks a super call, which this bridge rejects.
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: createBookmark");
            }
            return repository.createBookmark(bookmark, (mask & 2) != 0 ? false : flag, continuation);
        }

        /**
         * Same scheme, but flag is the third parameter, so its bit is 4. With mask 4 the call
         * passes false whatever flag holds.
         */
        public static boolean deleteBookmarksForIssuePageDefaults(BookmarkRepository repository, String issueId, int page, boolean flag, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteBookmarksForIssuePage");
            }
            return repository.deleteBookmarksForIssuePage(issueId, page, (mask & 4) != 0 ? false : flag);
        }
    }

    boolean deleteBookmarksForIssuePage(String issueId, int page, boolean flag);

    Object getAllBookmarks(Continuation<? super List<? extends Bookmark>> continuation);

    Object hasBookmarkForPage(String pageId, boolean flag, Continuation<? super Boolean> continuation);

    Bookmark newBookmark();

    v<List<Bookmark>> observeBookmarksForIssue(String issueId);

    io.reactivex.g_2<List<Bookmark>> observePage(String issueId, int page);

    Object createBookmark(Bookmark bookmark, boolean flag, Continuation<? super Bookmark> continuation);

    Object saveThumbnail(Bookmark bookmark, Bitmap bitmap, boolean flag, Continuation<? super Bookmark> continuation);

    Object updateState(String id, boolean flag, Continuation<? super Unit> continuation);

    Bookmark withThumbnail(Bookmark bookmark, Bitmap bitmap);
}
