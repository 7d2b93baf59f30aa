/*
 * Store billing as the kiosk uses it: prices per sku, and purchases and subscription changes that
 * suspend and return a receipt or a BillingException. It also checks whether an issue is supported
 * or accessible, and tells listeners of restored, finished and failed purchases.
 */
package com.raltalor.purple.android.kiosk.purchases

import android.app.Activity
import com.github.michaelbull.result.Result
import com.raltalor.purple.android.kiosk.purple.billing.BillingException
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice
import com.raltalor.purple.android.kiosk.purple.billing.ProrationMode
import com.raltalor.purple.android.kiosk.purple.billing.PurchaseReceipt
import com.raltalor.purple.android.kiosk.purple.model.BaseIssue
import com.raltalor.purple.android.kiosk.purple.model.Issue

interface PurchasesManager {

    interface PurchasesListener {
        fun onPurchasesRestored()
        fun onPurchaseFinished(productId: String)
        fun onPurchaseFailed(productId: String, reason: FailureReason)
    }

    suspend fun getPrices(skus: List<String>): Map<String, ProductPrice>

    fun dispose()

    fun isIssueSupported(issue: Issue): Boolean

    /**
     * A successful result may still hold a null receipt.
     */
    suspend fun purchase(activity: Activity, productId: String): Result<PurchaseReceipt?, BillingException>

    suspend fun subscribe(
        activity: Activity,
        sku: String,
        oldSku: String,
        prorationMode: ProrationMode
    ): Result<PurchaseReceipt?, BillingException>

    /**
     * Listeners receive onPurchasesRestored, onPurchaseFinished and onPurchaseFailed with the
     * product id and reason.
     */
    fun addListener(listener: PurchasesListener)

    fun removeListener(listener: PurchasesListener)

    fun isIssueAccessible(issue: BaseIssue): Boolean

    fun update()
}
