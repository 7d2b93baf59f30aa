/*
 * Stores soft bookmarks and the last opened content id in one SharedPreferences file. A soft
 * bookmark is raw state bytes saved as NO_WRAP Base64 text with the content name as key; the last
 * content id lives under LAST_CONTENT_ID. Setting or clearing that id runs only when the returned
 * Completable is subscribed, and then notifies registered listeners, while soft bookmark writes
 * notify nobody. All writes use apply, which updates the in-memory values at once and writes to
 * disk in the background.
 */
package com.raltalor.purple.android.bookmarks;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.common.base.Optional;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedPrefsBookmarkStore implements BookmarkStore {
    private static final Logger LOG = LoggerFactory.getLogger(SharedPrefsBookmarkStore.class);
    private static final String PREF_LAST_CONTENT_ID = "LAST_CONTENT_ID";
    protected final SharedPreferences prefs;
    /**
     * A HashSet, so registering the same listener twice keeps one entry, and one removal drops it.
     */
    private final Set<BookmarkStore.Listener> listeners;

    public SharedPrefsBookmarkStore(SharedPreferences prefs) {
        this.prefs = prefs;
        this.listeners = new HashSet<>();
    }

    @Override
    public byte[] getSoftBookmark(String contentName) {
        String base64String = this.prefs.getString(contentName, null);
        if (base64String == null) {
            return null;
        }
        try {
            // NO_WRAP is the same flag putSoftBookmark encodes with; malformed text is logged and
            // treated as no bookmark.
            return Base64.decode(base64String, Base64.NO_WRAP);
        } catch (Exception e) {
            LOG.warn("Could not decode saved soft bookmark: {}", e.getMessage());
            return null;
        }
    }

    @Override
    public void putSoftBookmark(String contentName, byte[] state) {
        this.prefs.edit().putString(contentName, Base64.encodeToString(state, Base64.NO_WRAP)).apply();
    }

    @Override
    public Single<Optional<String>> observeLastContentId() {
        // defer reads the preference at each subscription rather than when this method is called,
        // so a resubscribe sees later changes; a missing value becomes Optional.absent.
        return Single.defer(() -> loadLastContentId());
    }

    private SingleSource<Optional<String>> loadLastContentId() {
        return Single.just(Optional.fromNullable(this.prefs.getString(PREF_LAST_CONTENT_ID, null)));
    }

    @Override
    public Completable clearLastContentId() {
        return Completable.create(emitter -> finishClearLastContentId(emitter));
    }

    private void finishClearLastContentId(CompletableEmitter emitter) {
        this.prefs.edit().remove(PREF_LAST_CONTENT_ID).apply();
        // Listeners hear of the change only after the subscriber has been told the clear
        // completed.
        emitter.onComplete();
        notifyListeners();
    }

    @Override
    public Completable setLastContentId(final String contentId) {
        return Completable.create(emitter -> finishSetLastContentId(contentId, emitter));
    }

    private void finishSetLastContentId(String contentId, CompletableEmitter emitter) {
        this.prefs.edit().putString(PREF_LAST_CONTENT_ID, contentId).apply();
        emitter.onComplete();
        notifyListeners();
    }

    @Override
    public void removeSoftBookmark(String contentName) {
        this.prefs.edit().remove(contentName).apply();
    }

    @Override
    public void addListener(BookmarkStore.Listener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(BookmarkStore.Listener listener) {
        this.listeners.remove(listener);
    }

    protected void notifyListeners() {
        // Iterates a copy so a listener may add or remove listeners from onChanged without a
        // ConcurrentModificationException.
        for (BookmarkStore.Listener listener : new HashSet<>(this.listeners)) {
            listener.onChanged();
        }
    }
}
