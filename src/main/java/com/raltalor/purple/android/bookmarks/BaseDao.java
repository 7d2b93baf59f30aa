/*
 * Shared writes for DAOs; delete returns the number of rows removed.
 */
package com.raltalor.purple.android.bookmarks;

public interface BaseDao<T> {
    void insert(T item);

    int delete(T item);
}
