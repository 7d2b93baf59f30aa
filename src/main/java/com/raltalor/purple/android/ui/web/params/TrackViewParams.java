/*
 * A value object for a trackView call: a view key and an optional map of extra string parameters,
 * bound to the JSON keys named in @SerializedName. It has the same shape and equality rules as
 * TrackActionParams. Because equals checks instanceof against its own class, a TrackViewParams
 * never equals a TrackActionParams with the same contents.
 */
package com.raltalor.purple.android.ui.web.params;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the parameters of a trackView function call.
 */
public final class TrackViewParams {
    @SerializedName("key") private final String key;
    @SerializedName("optionalParams") private final Map<String, String> optionalParams;

    /**
     * Both arguments are stored unchecked, and the map is kept by reference, so later changes to
     * it show through getOptionalParams(), equals and hashCode.
     */
    public TrackViewParams(String key, Map<String, String> optionalParams) {
        this.key = key;
        this.optionalParams = optionalParams;
    }

    public final String getKey() {
        return this.key;
    }

    public final Map<String, String> getOptionalParams() {
        return this.optionalParams;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof TrackViewParams) {
                TrackViewParams trackViewParams = (TrackViewParams) obj;
                if (!Intrinsics.areEqual(this.key, trackViewParams.key) || !Intrinsics.areEqual(this.optionalParams, trackViewParams.optionalParams)) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int i = 0;
        String key = this.key;
        // Example: with the map {"a"="b"}, the result is the key hash times 31 plus the map hash.
        // For one entry, the map hash is "a".hashCode() ^ "b".hashCode() = 97 ^ 98 = 3.
        int hashCode = (key != null ? key.hashCode() : 0) * 31;
        Map<String, String> map = this.optionalParams;
        if (map != null) {
            i = map.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public String toString() {
        return "TrackViewParams(key=" + this.key + ", optionalParams=" + this.optionalParams + ")";
    }
}
