/*
 * Stand-in for the subscription-code service: no codes are redeemed, so they never change.
 */
package com.raltalor.purple.android.kiosk.purchases;

import io.reactivex.Observable;

public final class NoSubscriptionCodesManager implements SubscriptionCodesManager {

    @Override
    public Observable<Object> subscriptionCodeChanges() {
        return Observable.never();
    }
}
