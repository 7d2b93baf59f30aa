/*
 * Streams a signal, typed Any, whenever subscription codes change.
 */
package com.raltalor.purple.android.kiosk.purchases

import io.reactivex.Observable

interface SubscriptionCodesManager {
    fun subscriptionCodeChanges(): Observable<Any>
}
