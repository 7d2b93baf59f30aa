/*
 * A purchase receipt as one string, which ReceiptMapper hashes.
 */
package com.raltalor.purple.android.kiosk.purple.billing

data class PurchaseReceipt(val data: String)
