/*
 * The catalog receipt's first field is the lowercase hex SHA-256 of the data's UTF-8 bytes,
 * followed by the data and bundle id.
 */
package com.raltalor.purple.android.kiosk.purchases

import com.raltalor.purple.android.catalog.CatalogReceipts
import com.raltalor.purple.android.kiosk.purple.billing.PurchaseReceipt
import okio.ByteString.Companion.encode

object ReceiptMapper {

    fun toCatalogReceipt(receipt: PurchaseReceipt, bundleId: String): CatalogReceipts.Receipt =
        CatalogReceipts.Receipt(receipt.data.encode().sha256().hex(), receipt.data, bundleId)
}
