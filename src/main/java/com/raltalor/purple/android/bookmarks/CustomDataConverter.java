/*
 * Turns a string-to-string map into JSON text and back, using a Gson instance and a target map
 * Type that are each built on first use and then reused.
 */
package com.raltalor.purple.android.bookmarks;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CustomDataConverter {
    /**
     * kotlin.LazyKt.lazy defaults to synchronized initialisation, so concurrent first calls still
     * build a single Gson.
     */
    private final kotlin.Lazy gsonHolder = kotlin.LazyKt.lazy(GsonLazyInit.INSTANCE);
    private final kotlin.Lazy mapTypeHolder = kotlin.LazyKt.lazy(MapTypeLazyInit.INSTANCE);

    public final String serialize(Map<String, String> customData) {
        Intrinsics.checkNotNullParameter(customData, "customData");
        String json = getGson().toJson(customData);
        Intrinsics.checkNotNullExpressionValue(json, "gson.toJson(customData)");
        return json;
    }

    public final Map<String, String> deserialize(String customData) {
        // A null column value is read as "{}", giving an empty map; the parsed map is then copied
        // into a new map by toMap.
        String safeCustomData = customData != null ? customData : "{}";
        Gson gson = getGson();
        Type mapType = getMapType();
        Object parsed = gson.fromJson(safeCustomData, mapType);
        Intrinsics.checkNotNullExpressionValue(parsed, "gson.fromJson<Map<String\u2026ue ?: \"{}\", mapTypeToken)");
        return MapsKt.toMap((Map) parsed);
    }

    private final Gson getGson() {
        return (Gson) this.gsonHolder.getValue();
    }

    private final Type getMapType() {
        return (Type) this.mapTypeHolder.getValue();
    }
}
