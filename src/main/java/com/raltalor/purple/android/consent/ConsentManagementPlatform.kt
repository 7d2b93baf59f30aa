/*
 * Stores each vendor's consent as the enum name in a private preferences file, and reads UNKNOWN
 * for any vendor never set. Every write also pushes a signal so that observers can read the
 * statuses again.
 */
package com.raltalor.purple.android.consent

import android.content.Context
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Keeps the [ConsentStatus] the user gave to each vendor.
 */
class ConsentManagementPlatform(context: Context) {

    private val preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    /**
     * Created with a value so every new subscriber gets one emission at once; Unit carries no
     * data, only the signal to read again.
     */
    private val updates = BehaviorSubject.createDefault(Unit)

    fun getConsentStatus(vendorId: String): ConsentStatus =
        ConsentStatus.valueOf(preferences.getString(vendorId, null) ?: ConsentStatus.UNKNOWN.name)

    fun setConsentStatus(vendorId: String, consentStatus: ConsentStatus) {
        preferences.edit().putString(vendorId, consentStatus.name).apply()
        updates.onNext(Unit)
    }

    /**
     * Emits once on subscription and after every change.
     */
    fun consentUpdates(): Observable<Unit> = updates.hide()
}
