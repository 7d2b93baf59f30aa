/*
 * Zero-argument function that CustomDataConverter's lazy holder calls once to get the reflective
 * Type from MapTypeToken, which deserialize passes to Gson as the target type.
 */
package com.raltalor.purple.android.bookmarks;

import java.lang.reflect.Type;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class MapTypeLazyInit extends Lambda<Type> implements Function0<Type> {
    public static final MapTypeLazyInit INSTANCE = new MapTypeLazyInit();

    MapTypeLazyInit() {
        super(0);
    }

    @Override
    public final Type invoke() {
        return new MapTypeToken().getType();
    }
}
