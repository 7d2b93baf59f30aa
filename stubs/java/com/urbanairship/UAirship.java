/*
 * Stand-in for the Urbanairship SDK (not served by the registry): only the members the app calls.
 * It records what it is told, for tests to read; no network, no push, no UI.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.actions.DeepLinkListener;
import com.urbanairship.analytics.Analytics;
import com.urbanairship.channel.NamedUser;
import com.urbanairship.push.PushManager;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    /**
     * Set by a test to make the next takeOff fail with it.
     */
    public static RuntimeException takeOffFailure;

    private static UAirship shared;

    public final Application application;
    public final AirshipConfigOptions options;
    public boolean dataCollectionEnabled;
    public DeepLinkListener deepLinkListener;
    private final PushManager pushManager = new PushManager();
    private final NamedUser namedUser = new NamedUser();
    private final Analytics analytics = new Analytics();

    private UAirship(Application application, AirshipConfigOptions options) {
        this.application = application;
        this.options = options;
    }

    /**
     * The SDK ignores a repeated takeOff and calls back once it has started; this stub replaces
     * the shared instance on every call and runs the callback at once, on the caller's thread.
     */
    public static synchronized void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback readyCallback) {
        if (takeOffFailure != null) {
            throw takeOffFailure;
        }
        shared = new UAirship(application, options);
        readyCallback.onAirshipReady(shared);
    }

    public static synchronized UAirship shared() {
        if (shared == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return shared;
    }

    public void setDataCollectionEnabled(boolean enabled) {
        dataCollectionEnabled = enabled;
    }

    public void setDeepLinkListener(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }

    public Analytics getAnalytics() {
        return analytics;
    }
}
