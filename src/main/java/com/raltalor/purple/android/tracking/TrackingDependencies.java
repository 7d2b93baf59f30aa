/*
 * Bundles the Application and several app-wide managers into one immutable holder that Tracker
 * implementations receive and read through its getters. Every field is final and set once in the
 * constructor, so the set of collaborators cannot change after construction.
 */
package com.raltalor.purple.android.tracking;

import android.app.Application;

import com.raltalor.purple.android.actionurls.ActionUrlManager;
import com.raltalor.purple.android.config.ConfigurationManager;
import com.raltalor.purple.android.consent.ConsentManagementPlatform;
import com.raltalor.purple.android.device.DeviceIdManager;
import com.raltalor.purple.android.push.PushManager;

/**
 * Contains dependencies for {@link Tracker}
 */
public final class TrackingDependencies {

    /**
     * The Application is an application-level Context, not one bound to a single screen.
     */
    private final Application application;

    private final TrackingManager trackingManager;

    private final DeviceIdManager deviceIdManager;

    private final ConfigurationManager configurationManager;

    private final ActionUrlManager actionUrlManager;

    private final PushManager pushManager;

    /**
     * Arguments are stored as given with no null checks, so a null dependency surfaces only when a
     * caller uses the value from its getter.
     */
    public TrackingDependencies(final Application application, final TrackingManager trackingManager, final DeviceIdManager deviceIdManager, final ConfigurationManager configurationManager, final ActionUrlManager actionUrlManager, final PushManager pushManager, final ConsentManagementPlatform consentManagementPlatform) {
        this.application = application;
        this.trackingManager = trackingManager;
        this.deviceIdManager = deviceIdManager;
        this.configurationManager = configurationManager;
        this.actionUrlManager = actionUrlManager;
        this.pushManager = pushManager;
    }

    /**
     * Getters hand out the stored instances themselves, so all trackers holding this object share
     * the same manager objects.
     */
    public final ActionUrlManager getActionUrlManager() {
        return this.actionUrlManager;
    }

    public final Application getApplication() {
        return this.application;
    }

    public final ConfigurationManager getConfigurationManager() {
        return this.configurationManager;
    }

    public final DeviceIdManager getDeviceIdManager() {
        return this.deviceIdManager;
    }

    public final PushManager getPushManager() {
        return this.pushManager;
    }

}
