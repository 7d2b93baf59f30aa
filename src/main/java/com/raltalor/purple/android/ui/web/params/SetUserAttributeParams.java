/*
 * A value object for a setUserAttribute call: an attribute key plus a string value and a boolean
 * value, each bound to the JSON key named in its @SerializedName. The constructor checks none of
 * the three fields, so any of them may be null, and the getters return them as stored. equals,
 * hashCode and toString cover all three fields in declaration order.
 */
package com.raltalor.purple.android.ui.web.params;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the parameters of a setUserAttribute function call.
 */
public final class SetUserAttributeParams {
    @SerializedName("key") private final String key;
    @SerializedName("stringValue") private final String stringValue;
    @SerializedName("booleanValue") private final Boolean booleanValue;

    public SetUserAttributeParams(String key, String stringValue, Boolean booleanValue) {
        this.key = key;
        this.stringValue = stringValue;
        this.booleanValue = booleanValue;
    }

    public final Boolean getBooleanValue() {
        return booleanValue;
    }

    public final String getKey() {
        return key;
    }

    public final String getStringValue() {
        return stringValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SetUserAttributeParams) {
                SetUserAttributeParams setUserAttributeParams = (SetUserAttributeParams) obj;
                // Intrinsics.areEqual treats two nulls as equal, so two instances with the same
                // key and both values null are equal.
                if (!Intrinsics.areEqual(this.key, setUserAttributeParams.key) || !Intrinsics.areEqual(this.stringValue, setUserAttributeParams.stringValue) || !Intrinsics.areEqual(this.booleanValue, setUserAttributeParams.booleanValue)) {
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
        // Example with key "k" (hash 107), a null stringValue and booleanValue true (Boolean hash
        // 1231): (107*31 + 0)*31 + 1231 = 102827 + 1231 = 104058.
        int hashCode = (key != null ? key.hashCode() : 0) * 31;
        String stringValue = this.stringValue;
        int nextHashCode = ((stringValue != null ? stringValue.hashCode() : 0) + hashCode) * 31;
        Boolean bool = this.booleanValue;
        if (bool != null) {
            i = bool.hashCode();
        }
        return nextHashCode + i;
    }

    @Override
    public String toString() {
        return "SetUserAttributeParams(key=" + this.key + ", stringValue=" + this.stringValue + ", booleanValue=" + this.booleanValue + ")";
    }
}
