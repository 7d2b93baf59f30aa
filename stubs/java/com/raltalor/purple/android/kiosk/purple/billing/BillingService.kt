/*
 * Stand-in for the store billing service (the store is not rebuilt): it answers unpaid. Purchase and subscribe fail
 * with BILLING_UNAVAILABLE, there are no receipts to restore and no prices. Only a test's own call to addReceipt
 * makes restoreReceipts list that receipt, and purchase and subscribe answer with it when its data names the product
 * asked for ({"productId": ...}).
 */
package com.raltalor.purple.android.kiosk.purple.billing

import android.app.Activity
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class BillingService {

    private val receipts = CopyOnWriteArrayList<PurchaseReceipt>()

    fun addReceipt(receipt: PurchaseReceipt) {
        receipts.add(receipt)
    }

    suspend fun getPrices(skus: List<String>): Result<Map<String, ProductPrice>, BillingException> = Ok(emptyMap())

    suspend fun purchase(activity: Activity, productId: String): Result<PurchaseReceipt?, BillingException> = answer(productId)

    suspend fun subscribe(
        activity: Activity,
        sku: String,
        oldSku: String,
        prorationMode: ProrationMode
    ): Result<PurchaseReceipt?, BillingException> = answer(sku)

    suspend fun restoreReceipts(): List<PurchaseReceipt> = receipts.toList()

    private fun answer(productId: String): Result<PurchaseReceipt?, BillingException> =
        receipts.lastOrNull { runCatching { JSONObject(it.data).getString("productId") }.getOrNull() == productId }
            ?.let { Ok(it) } ?: Err(BillingException(FailureReason.BILLING_UNAVAILABLE))
}
