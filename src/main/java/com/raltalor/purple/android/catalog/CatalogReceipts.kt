/*
 * Pairs a list of uploaded receipts with one invalid flag; each receipt counts as not uploaded by
 * default.
 */
package com.raltalor.purple.android.catalog

/**
 * The catalog API's answer to a receipt upload.
 */
data class CatalogReceipts(val receipts: List<Receipt>, val isInvalid: Boolean) {

    data class Receipt(val id: String, val data: String, val bundleId: String, val isUploaded: Boolean = false)
}
