/*
 * Small storage beside the bookmark database: one state byte array per content name, and a last
 * content id read and changed through Rx types. Listeners registered here are told when something
 * changes.
 */
package com.raltalor.purple.android.bookmarks;

import com.google.common.base.Optional;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface BookmarkStore {
    byte[] getSoftBookmark(String contentName);

    void putSoftBookmark(String contentName, byte[] state);

    void removeSoftBookmark(String contentName);

    Single<Optional<String>> observeLastContentId();

    Completable clearLastContentId();

    Completable setLastContentId(String contentId);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    interface Listener {
        void onChanged();
    }
}
