/*
 * Abstract Room database whose only DAO is BookmarkDao; BookmarkDatabase_Impl builds the bookmarks
 * schema and hands out the DAO.
 */
package com.raltalor.purple.android.bookmarks;

import androidx.room.RoomDatabase;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class BookmarkDatabase extends RoomDatabase {
    static {
        new CompanionObject(null);
    }

    public abstract BookmarkDao bookmarkDao();

    public static final class CompanionObject {
        private CompanionObject() {
        }

        public CompanionObject(DefaultConstructorMarker marker) {
            this();
        }
    }
}
