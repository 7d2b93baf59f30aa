/*
 * Stand-in for the subscription-code service: no codes are redeemed, and they change only when a test calls
 * setSubscriptionCodes.
 */
package com.raltalor.purple.android.kiosk.purchases;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public final class NoSubscriptionCodesManager implements SubscriptionCodesManager {

    private final PublishSubject<Object> codes = PublishSubject.create();

    public void setSubscriptionCodes(List<String> subscriptionCodes) {
        codes.onNext(subscriptionCodes);
    }

    @Override
    public Observable<Object> subscriptionCodeChanges() {
        return codes;
    }
}
