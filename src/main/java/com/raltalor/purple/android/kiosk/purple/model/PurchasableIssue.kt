/*
 * An issue that tells whether it is paid.
 */
package com.raltalor.purple.android.kiosk.purple.model

interface PurchasableIssue : Issue {
    val isPaid: Boolean
}
