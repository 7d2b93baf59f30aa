/*
 * Holds an SQLException and builds its error log text when it is called as a Kotlin no-argument
 * function.
 */
package com.raltalor.purple.android.catalog.db;

import android.database.SQLException;

final class SqlErrorLog extends kotlin.jvm.internal.Lambda<Object> implements kotlin.jvm.functions.Function0<Object> {

    final SQLException exception;

    SqlErrorLog(SQLException exception) {
        super(0);
        this.exception = exception;
    }

    @Override
    public final Object invoke() {
        // A null message yields "Error: null".
        return "Error: " + exception.getMessage();
    }

}
