/*
 * Stand-in for the subscription-code service: no codes are redeemed; the codes change only when a test calls
 * setSubscriptionCodes.
 */
package com.raltalor.purple.android.kiosk.purchases

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class SubscriptionCodesManager {

    private val codes = PublishSubject.create<List<String>>()

    fun setSubscriptionCodes(subscriptionCodes: List<String>) {
        codes.onNext(subscriptionCodes)
    }

    fun subscriptionCodeChanges(): Observable<List<String>> = codes
}
