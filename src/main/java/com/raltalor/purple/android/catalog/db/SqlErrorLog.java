package com.raltalor.purple.android.catalog.db;

import android.database.SQLException;

final class SqlErrorLog extends kotlin.x.d.m_2<Object> implements kotlin.x.c.a<Object> {

    final SQLException exception;

    SqlErrorLog(SQLException exception) {
        super(0);
        this.exception = exception;
    }

    @Override
    public final Object h() {
        // A null message gives "Error: null", because Java string concatenation turns null into
        // that text.
        return "Error: " + exception.getMessage();
    }

}
