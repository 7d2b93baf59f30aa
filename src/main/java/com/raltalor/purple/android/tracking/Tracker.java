package com.raltalor.purple.android.tracking;

import android.net.Uri;

import com.raltalor.purple.android.consent.ConsentStatus;
import com.raltalor.purple.android.tracking.action.ActionEvent;
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent;
import com.raltalor.purple.android.tracking.view.ViewEvent;

import java.util.Collection;

/**
 * Interface for communication with an external tracking library.
 */
public interface Tracker {

    /**
     * Returns a string corresponding to the vendor.
     */
    String getVendorId();

    /**
     * Returns the name of the Tracker.
     */
    String getName();

    /**
     * @return true only if the tracker is enabled.
     */
    boolean isEnabled();

    /**
     * Returns the key which needs to be present in the {@link TrackingConfig} to enable this {@link Tracker}
     */
    String getConfigKey();

    /**
     * Returns version information
     */
    String getVersionInfo();

    /**
     * Notifies the tracker about an update of our {@link ConsentStatus}
     */
    void onConsentUpdated(ConsentStatus consentStatus);

    /**
     * Tracking functions
     */
    void trackView(ViewEvent trackingEvent, TrackingConfig trackingConfig);

    /**
     * Tracks action events, taking the same configuration argument as trackView.
     */
    void trackAction(ActionEvent trackingEvent, TrackingConfig trackingConfig);

    /**
     * Tracks purchase events
     *
     * @param event    the {@link PurchaseEvent} which will be handled by the tracker
     * @param settings the {@link TrackingConfig} which contains all given settings
     */
    void trackPurchase(PurchaseEvent event, TrackingConfig settings);


    /**
     * User related functions
     */
    void setAttribute(String key, AttributeConfig config, String value);

    /**
     * Boolean overload of setAttribute; both overloads take the attribute's AttributeConfig along
     * with the key.
     */
    void setAttribute(String key, AttributeConfig config, boolean value);

    /**
     * Removes an attribute set by either overload, identified by its key and config.
     */
    void removeAttribute(String key, AttributeConfig config);

    /**
     * Returns the open source notices of the tracker.
     */
    Collection<de.psdev.licensesdialog.model.Notice> getOpenSourceNotices();

    /**
     * Passes a deep link to this tracker; TrackingManager declares a matching handleDeepLink.
     */
    void handleDeepLink(final Uri deepLink);

}
