/*
 * Implements the bookmark DAO directly on a Room database. Each call builds an SQLite statement,
 * binds its arguments, runs it and maps the rows to PurpleBookmark objects. Writes go through
 * Room's insertion and deletion adapters inside a transaction, and all reads funnel into __query.
 * The observing queries wrap a query in __createFlowable, which listens to Room's invalidation
 * tracker on the bookmarks table and runs the query again after each change. Insert binding and
 * row reading must agree with the column list and the PurpleBookmark fields, including the custom
 * data converter used in both directions.
 */
package com.raltalor.purple.android.bookmarks;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

public final class BookmarkDao_Impl implements BookmarkDao {
    /**
     * Database that runs every statement and whose invalidation tracker drives the observing
     * queries.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<PurpleBookmark> __insertionAdapterOfPurpleBookmark;
    private final EntityDeletionOrUpdateAdapter<PurpleBookmark> __deletionAdapterOfPurpleBookmark;
    /**
     * One converter serves both directions: it writes customData as a string on insert and parses
     * it back when rows are read.
     */
    private final CustomDataConverter __customDataConverter = new CustomDataConverter();

    public BookmarkDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPurpleBookmark = new EntityInsertionAdapter<PurpleBookmark>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE means that inserting a bookmark whose id already exists
                // overwrites that row instead of failing.
                return "INSERT OR REPLACE INTO `bookmarks` (`id`,`issue_id`,`content_name`,`issue_type`,`section`,`title`,`page`,`page_label`,`note`,`thumbnail_path`,`presenter`,`state`,`created`,`legacy`,`pageId`,`pageAlias`,`sharingEnabled`,`sharingText`,`sharingUrl`,`customData`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PurpleBookmark value) {
                // Positions 1 to 20 follow the column order above; bindString maps a null field to
                // SQL NULL.
                bindString(stmt, 1, value.getId());
                bindString(stmt, 2, value.getIssueId());
                bindString(stmt, 3, value.getContentName());
                bindString(stmt, 4, value.getIssueType());
                bindString(stmt, 5, value.getSection());
                bindString(stmt, 6, value.getTitle());
                // Nullable numbers bind NULL instead of unboxing, which would throw
                // NullPointerException; a null page reads back as null, not 0.
                if (value.getPage() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getPage());
                }
                bindString(stmt, 8, value.getPageLabel());
                bindString(stmt, 9, value.getNote());
                bindString(stmt, 10, value.getThumbnailPath());
                bindString(stmt, 11, value.getPresenter());
                if (value.getState() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindBlob(12, value.getState());
                }
                if (value.getCreated() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.getCreated());
                }
                // Booleans are stored as 1 or 0, and any non-zero value reads back as true.
                stmt.bindLong(14, value.isLegacy() ? 1 : 0);
                bindString(stmt, 15, value.getPageId());
                bindString(stmt, 16, value.getPageAlias());
                stmt.bindLong(17, value.getSharingEnabled() ? 1 : 0);
                bindString(stmt, 18, value.getSharingText());
                bindString(stmt, 19, value.getSharingUrl());
                // Unlike the other text columns, this one skips the null check and binds the
                // converter's output directly.
                stmt.bindString(20, __customDataConverter.serialize(value.getCustomData()));
            }
        };
        // Deletes by primary key only; the other fields of the given bookmark are ignored.
        this.__deletionAdapterOfPurpleBookmark = new EntityDeletionOrUpdateAdapter<PurpleBookmark>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `bookmarks` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PurpleBookmark value) {
                stmt.bindString(1, value.getId());
            }
        };
    }

    /**
     * Binds a nullable string, using SQL NULL for null so the statement never receives a null
     * string.
     */
    private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
        if (value == null) {
            stmt.bindNull(index);
        } else {
            stmt.bindString(index, value);
        }
    }

    @Override
    public void insert(final PurpleBookmark item) {
        // Room rejects this blocking call if the current thread is inside a suspending
        // transaction; the explicit transaction then lets a failed insert roll back.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfPurpleBookmark.insert(item);
            __db.setTransactionSuccessful();
        } finally {
            // Runs even when the insert throws; if setTransactionSuccessful was not reached,
            // endTransaction rolls the work back.
            __db.endTransaction();
        }
    }

    @Override
    public int delete(final PurpleBookmark item) {
        __db.assertNotSuspendingTransaction();
        int _total = 0;
        __db.beginTransaction();
        try {
            // handle() returns how many rows the DELETE removed: 0 if no bookmark had this id,
            // otherwise 1, since id is the primary key.
            _total += __deletionAdapterOfPurpleBookmark.handle(item);
            __db.setTransactionSuccessful();
            // The count is returned from inside try; finally still runs and commits the
            // transaction that was marked successful.
            return _total;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public Single<List<PurpleBookmark>> getForIssue(final String issueId) {
        // fromCallable defers the query until subscription and runs it on the subscribing thread
        // unless a scheduler is added.
        return Single.fromCallable(() -> __query("SELECT * FROM bookmarks WHERE issue_id = ?", issueId));
    }

    @Override
    public Object getAllForIssue(final String issueId, final Continuation<? super List<? extends PurpleBookmark>> continuation) {
        // The suspend methods run the query at once on the calling thread and return the list as
        // their result, so they never suspend and the continuation goes unused.
        return __query("SELECT * FROM bookmarks WHERE issue_id = ?", issueId);
    }

    @Override
    public Object getAll(final Continuation<? super List<? extends PurpleBookmark>> continuation) {
        return __query("SELECT * FROM bookmarks");
    }

    @Override
    public Object getById(final String id, final Continuation<? super PurpleBookmark> continuation) {
        final List<PurpleBookmark> _result = __query("SELECT * FROM bookmarks WHERE id = ?", id);
        // The id is the primary key, so the list holds zero or one bookmark; an empty list gives
        // null.
        return _result.isEmpty() ? null : _result.get(0);
    }

    @Override
    public Flowable<Long> observeCount() {
        return __createFlowable(() -> {
            final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM bookmarks", 0);
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                // COUNT(*) yields one row; if moveToFirst fails anyway, the result falls back to
                // 0.
                return _cursor.moveToFirst() ? _cursor.getLong(0) : 0L;
            } finally {
                _cursor.close();
                _statement.release();
            }
        });
    }

    @Override
    public Flowable<List<PurpleBookmark>> observePage(final String issueId, final int page) {
        // page is boxed to an Integer here, so __query binds it as a long.
        return __createFlowable(() -> __query("SELECT * FROM bookmarks WHERE issue_id = ? AND page = ?", issueId, page));
    }

    /**
     * Emits the callable's result on subscription and again each time the bookmarks table changes.
     */
    private <T> Flowable<T> __createFlowable(final Callable<T> callable) {
        // The source emits only change signals, and the map after it turns each signal into a
        // fresh query result; BackpressureStrategy.LATEST keeps only the newest pending signal, so
        // a slow subscriber gets one re-query instead of a backlog.
        return Flowable.create((FlowableOnSubscribe<Object>) emitter -> {
            // Observes only the bookmarks table, so changes to other tables emit nothing here.
            final InvalidationTracker.Observer _observer = new InvalidationTracker.Observer("bookmarks") {
                @Override
                public void onInvalidated(Set<String> tables) {
                    // Called on the thread where Room reports the change; the mapped query then
                    // runs on that same thread.
                    emitter.onNext(tables);
                }
            };
            __db.getInvalidationTracker().addObserver(_observer);
            // Cancelling or disposing the subscription removes the observer, so an abandoned
            // Flowable stops receiving invalidations.
            emitter.setCancellable(() -> __db.getInvalidationTracker().removeObserver(_observer));
            // This first empty signal makes the first result arrive on subscription instead of
            // after the next change.
            emitter.onNext(Collections.emptySet());
        }, BackpressureStrategy.LATEST).map(_signal -> callable.call());
    }

    /**
     * Shared read path: binds the arguments, runs the SQL and maps every row to a PurpleBookmark,
     * so the caller's SQL must select all bookmark columns.
     */
    private List<PurpleBookmark> __query(final String _sql, final Object... _args) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _args.length);
        for (int _i = 0; _i < _args.length; _i++) {
            // Arguments bind by type: Integer as long, null as NULL, and anything else is cast to
            // String, so any other type throws ClassCastException. For observePage("a1", 3),
            // position 1 gets "a1" and position 2 gets 3.
            if (_args[_i] instanceof Integer) {
                _statement.bindLong(_i + 1, (Integer) _args[_i]);
            } else if (_args[_i] == null) {
                _statement.bindNull(_i + 1);
            } else {
                _statement.bindString(_i + 1, (String) _args[_i]);
            }
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Columns are found by name once per query, so the column order of SELECT * does not
            // matter, and a missing column throws IllegalArgumentException.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfIssueId = CursorUtil.getColumnIndexOrThrow(_cursor, "issue_id");
            final int _cursorIndexOfContentName = CursorUtil.getColumnIndexOrThrow(_cursor, "content_name");
            final int _cursorIndexOfIssueType = CursorUtil.getColumnIndexOrThrow(_cursor, "issue_type");
            final int _cursorIndexOfSection = CursorUtil.getColumnIndexOrThrow(_cursor, "section");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
            final int _cursorIndexOfPageLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "page_label");
            final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
            final int _cursorIndexOfThumbnailPath = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
            final int _cursorIndexOfPresenter = CursorUtil.getColumnIndexOrThrow(_cursor, "presenter");
            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
            final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
            final int _cursorIndexOfLegacy = CursorUtil.getColumnIndexOrThrow(_cursor, "legacy");
            final int _cursorIndexOfPageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pageId");
            final int _cursorIndexOfPageAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "pageAlias");
            final int _cursorIndexOfSharingEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "sharingEnabled");
            final int _cursorIndexOfSharingText = CursorUtil.getColumnIndexOrThrow(_cursor, "sharingText");
            final int _cursorIndexOfSharingUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "sharingUrl");
            final int _cursorIndexOfCustomData = CursorUtil.getColumnIndexOrThrow(_cursor, "customData");
            final List<PurpleBookmark> _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // Each row starts from the no-argument constructor; the row's values then
                // overwrite its random id, default type and timestamp.
                final PurpleBookmark _item = new PurpleBookmark();
                _item.setId(_cursor.getString(_cursorIndexOfId));
                _item.setIssueId(_cursor.getString(_cursorIndexOfIssueId));
                _item.setContentName(_cursor.getString(_cursorIndexOfContentName));
                _item.setIssueType(_cursor.getString(_cursorIndexOfIssueType));
                _item.setSection(_cursor.getString(_cursorIndexOfSection));
                _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
                _item.setPage(_cursor.isNull(_cursorIndexOfPage) ? null : _cursor.getInt(_cursorIndexOfPage));
                _item.setPageLabel(_cursor.getString(_cursorIndexOfPageLabel));
                _item.setNote(_cursor.getString(_cursorIndexOfNote));
                _item.setThumbnailPath(_cursor.getString(_cursorIndexOfThumbnailPath));
                _item.setPresenter(_cursor.getString(_cursorIndexOfPresenter));
                // getBlob returns null for a NULL column, so a bookmark without state keeps a null
                // array.
                _item.setState(_cursor.getBlob(_cursorIndexOfState));
                _item.setCreated(_cursor.isNull(_cursorIndexOfCreated) ? null : _cursor.getLong(_cursorIndexOfCreated));
                _item.setLegacy(_cursor.getInt(_cursorIndexOfLegacy) != 0);
                _item.setPageId(_cursor.getString(_cursorIndexOfPageId));
                _item.setPageAlias(_cursor.getString(_cursorIndexOfPageAlias));
                _item.setSharingEnabled(_cursor.getInt(_cursorIndexOfSharingEnabled) != 0);
                _item.setSharingText(_cursor.getString(_cursorIndexOfSharingText));
                _item.setSharingUrl(_cursor.getString(_cursorIndexOfSharingUrl));
                // The converter rebuilds the custom data map from its stored string.
                _item.setCustomData(__customDataConverter.deserialize(_cursor.getString(_cursorIndexOfCustomData)));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs on success and on failure, closing the cursor and returning the statement to
            // Room's pool.
            _cursor.close();
            _statement.release();
        }
    }
}
