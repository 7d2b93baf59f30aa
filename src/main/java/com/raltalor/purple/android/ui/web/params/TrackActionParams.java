/*
 * A value object for a trackAction call: an action key and an optional map of extra string
 * parameters, bound to the JSON keys named in @SerializedName. Neither field is checked for null.
 * The map is kept by reference and returned as is, so changes made through getOptionalParams() are
 * seen by every holder of the instance and change its hashCode.
 */
package com.raltalor.purple.android.ui.web.params;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the parameters of a trackAction function call.
 */
public final class TrackActionParams {
    @SerializedName("key") private final String key;
    @SerializedName("optionalParams") private final Map<String, String> optionalParams;

    public TrackActionParams(String key, Map<String, String> optionalParams) {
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
            if (obj instanceof TrackActionParams) {
                TrackActionParams trackActionParams = (TrackActionParams) obj;
                // Maps are compared by contents through Map.equals, so two maps with the same
                // entries match whatever their iteration order.
                if (!Intrinsics.areEqual(this.key, trackActionParams.key) || !Intrinsics.areEqual(this.optionalParams, trackActionParams.optionalParams)) {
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
        // Example: key "k" (hash 107) with a null map gives 107*31 + 0 = 3317. An empty map also
        // adds 0, so a null map and an empty map hash alike even though equals tells them apart.
        int hashCode = (key != null ? key.hashCode() : 0) * 31;
        Map<String, String> map = this.optionalParams;
        if (map != null) {
            i = map.hashCode();
        }
        return hashCode + i;
    }

    @Override
    public String toString() {
        return "TrackActionParams(key=" + this.key + ", optionalParams=" + this.optionalParams + ")";
    }
}
