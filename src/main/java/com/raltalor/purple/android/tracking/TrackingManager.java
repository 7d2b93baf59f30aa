package com.raltalor.purple.android.tracking;

import android.net.Uri;

import com.raltalor.purple.android.tracking.action.ActionEvent;
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent;
import com.raltalor.purple.android.tracking.view.ViewEvent;

import java.util.List;

/**
 * Handles various tracking calls with given trackers.
 */
public interface TrackingManager {

    /**
     * User related functions
     */
    void setUserId(String id);

    /**
     * String-valued user property; setUserFlag below is the boolean counterpart.
     */
    void setUserProperty(String key, String value);

    /**
     * Boolean user flag, kept apart from string properties.
     */
    void setUserFlag(String key, boolean value);

    /**
     * Interface for handling view calls
     */
    void trackView(ViewEvent trackingEvent);

    /**
     * Interface for handling action calls
     */
    void trackAction(ActionEvent trackingEvent);

    /**
     * Interface for handling purchase calls
     */
    void trackPurchase(PurchaseEvent trackingEvent);

    /**
     * Interface to retrieve current list of trackers
     */
    List<Tracker> getTrackers();

    /**
     * Interface for handling deep links
     */
    void handleDeepLink(Uri uri);

    /**
     * Whether tracking is currently enabled.
     */
    boolean isTrackingEnabled();
}
