/*
 * An immutable display setting made of a DisplayMode plus three on/off flags for the title bar,
 * the controls and the status bar. Each field is bound to the JSON key named in its
 * @SerializedName for Gson. equals, hashCode and toString cover all four fields, so two configs
 * with equal fields are interchangeable as set members or map keys.
 */
package com.raltalor.purple.android.ui.web.display;

import com.google.gson.annotations.SerializedName;
import com.raltalor.purple.android.ui.web.DisplayMode;

import kotlin.jvm.internal.Intrinsics;

public final class DisplayConfig {
    @SerializedName("displayMode") private final DisplayMode displayMode;
    @SerializedName("titleBarEnabled") private final boolean titleBarEnabled;
    @SerializedName("controlsEnabled") private final boolean controlsEnabled;
    @SerializedName("statusBarEnabled") private final boolean statusBarEnabled;

    public DisplayConfig(DisplayMode displayMode, boolean titleBarEnabled, boolean controlsEnabled, boolean statusBarEnabled) {
        // Rejects a null displayMode only when an instance is built through this constructor.
        // Gson, when it creates an instance without running a constructor, skips this check, and
        // hashCode still handles a null displayMode.
        Intrinsics.checkNotNullParameter(displayMode, "displayMode");
        this.displayMode = displayMode;
        this.titleBarEnabled = titleBarEnabled;
        this.controlsEnabled = controlsEnabled;
        this.statusBarEnabled = statusBarEnabled;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof DisplayConfig) {
                DisplayConfig displayConfig = (DisplayConfig) obj;
                // Compares fields in declaration order and returns false at the first difference.
                // DisplayMode goes through Intrinsics.areEqual, which also treats two nulls as
                // equal.
                if (!Intrinsics.areEqual(this.displayMode, displayConfig.displayMode) || this.titleBarEnabled != displayConfig.titleBarEnabled || this.controlsEnabled != displayConfig.controlsEnabled || this.statusBarEnabled != displayConfig.statusBarEnabled) {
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
        DisplayMode displayMode = this.displayMode;
        // Uses the usual 31-multiplier chain, where each flag adds 1 or 0 before the next
        // multiply. With a displayMode hash of h and flags true, false, true, the result is ((h*31
        // + 1)*31 + 0)*31 + 1.
        int hashCode = (displayMode != null ? displayMode.hashCode() : 0) * 31;
        boolean enabled = this.titleBarEnabled;
        hashCode = (hashCode + (enabled ? 1 : 0)) * 31;
        enabled = this.controlsEnabled;
        hashCode = (hashCode + (enabled ? 1 : 0)) * 31;
        boolean statusBar = this.statusBarEnabled;
        return hashCode + (statusBar ? 1 : 0);
    }

    @Override
    public String toString() {
        return "DisplayConfig(displayMode=" + this.displayMode + ", titleBarEnabled=" + this.titleBarEnabled + ", controlsEnabled=" + this.controlsEnabled + ", statusBarEnabled=" + this.statusBarEnabled + ")";
    }
}
