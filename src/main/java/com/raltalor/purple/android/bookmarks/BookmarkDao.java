package com.raltalor.purple.android.bookmarks;

import io.reactivex.v;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface BookmarkDao extends BaseDao<PurpleBookmark> {
    v<List<PurpleBookmark>> getForIssue(String issueId);

    /**
     * These are Kotlin suspend functions: the Continuation receives the result, and the return
     * value may be a suspension marker.
     */
    Object getForIssuePage(String pageId, Continuation<? super List<PurpleBookmark>> continuation);

    Object getAll(Continuation<? super List<PurpleBookmark>> continuation);

    Object getById(String id, Continuation<? super PurpleBookmark> continuation);

    io.reactivex.g_2<Long> observe();

    io.reactivex.g_2<List<PurpleBookmark>> observePage(String issueId, int page);
}
