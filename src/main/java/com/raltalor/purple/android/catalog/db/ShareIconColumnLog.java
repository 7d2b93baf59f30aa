package com.raltalor.purple.android.catalog.db;

/**
 * Holds the fixed text that Migration13To14 logs before adding the column.
 */
final class ShareIconColumnLog extends kotlin.x.d.m_2<Object> implements kotlin.x.c.a<Object> {

    public static final ShareIconColumnLog INSTANCE = new ShareIconColumnLog();

    private ShareIconColumnLog() {
        super(0);
    }

    @Override
    public final Object h() {
        return "Adding content_share_icon_disabled to issues table";
    }

}
