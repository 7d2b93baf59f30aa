/*
 * Zero-argument function that CustomDataConverter's lazy holder calls once to build the shared
 * Gson.
 */
package com.raltalor.purple.android.bookmarks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GsonLazyInit extends Lambda<Gson> implements Function0<Gson> {
    public static final GsonLazyInit INSTANCE = new GsonLazyInit();

    GsonLazyInit() {
        super(0);
    }

    @Override
    public final Gson invoke() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Keeps map entries whose value is null as JSON null instead of dropping them.
        gsonBuilder.serializeNulls();
        return gsonBuilder.create();
    }
}
