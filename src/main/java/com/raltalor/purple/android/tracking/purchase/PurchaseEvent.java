/*
 * A tracking event that also carries the price of a purchase.
 */
package com.raltalor.purple.android.tracking.purchase;

import com.raltalor.purple.android.tracking.TrackingEvent;

/**
 * Interface for events that track purchases
 */
public interface PurchaseEvent extends TrackingEvent {

    double getPrice();

}
