/*
 * Consent states a vendor can hold; UNKNOWN is what an unset vendor reads as.
 */
package com.raltalor.purple.android.consent

enum class ConsentStatus {
    GRANTED,
    NOT_GRANTED,
    UNKNOWN
}
