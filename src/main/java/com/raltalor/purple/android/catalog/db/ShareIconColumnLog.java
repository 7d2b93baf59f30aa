/*
 * Supplies the fixed log text for the version 13 to 14 migration as a Kotlin no-argument function,
 * through one shared instance.
 */
package com.raltalor.purple.android.catalog.db;

final class ShareIconColumnLog extends kotlin.jvm.internal.Lambda<Object> implements kotlin.jvm.functions.Function0<Object> {

    public static final ShareIconColumnLog INSTANCE = new ShareIconColumnLog();

    private ShareIconColumnLog() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return "Adding content_share_icon_disabled to issues table";
    }

}
