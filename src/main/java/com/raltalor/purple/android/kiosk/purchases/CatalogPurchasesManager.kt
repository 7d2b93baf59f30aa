/*
 * Tracks in-app purchases for catalog issues by passing purchase and subscription requests to the
 * billing service, sending the resulting receipts to the GraphQL catalog backend for validation
 * and telling registered listeners how each attempt ended. Receipts the backend accepts are
 * recorded in persistent storage with the time they were saved, so that later restore runs in
 * update skip receipts already stored. The update method also sets tracking user flags from the
 * backend's purchase options and runs an entitlement login. The listener set and the persistent
 * receipt keys are the state shared between the purchase callbacks and update.
 */
package com.raltalor.purple.android.kiosk.purchases

import android.app.Activity
import android.app.Application
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.raltalor.purple.android.catalog.CatalogReceipts
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption.APP_STORE_PURCHASE
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption.APP_STORE_SUBSCRIPTION
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption.SUBSCRIPTION_CODE
import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption.TRIAL
import com.raltalor.purple.android.catalog.graphql.GraphQLCatalogRepository
import com.raltalor.purple.android.commons.persistence.PersistentDataService
import com.raltalor.purple.android.commons.result.convert
import com.raltalor.purple.android.entitlement.EntitlementManager
import com.raltalor.purple.android.kiosk.TrackingService
import com.raltalor.purple.android.kiosk.purple.billing.BillingException
import com.raltalor.purple.android.kiosk.purple.billing.BillingService
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.billing.ProductPrice
import com.raltalor.purple.android.kiosk.purple.billing.ProrationMode
import com.raltalor.purple.android.kiosk.purple.billing.PurchaseReceipt
import com.raltalor.purple.android.kiosk.purple.model.BaseIssue
import com.raltalor.purple.android.kiosk.purple.model.Issue
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.runBlocking
import mu.KLogging
import okio.ByteString.Companion.encode
import java.util.concurrent.CopyOnWriteArraySet

class CatalogPurchasesManager(
    private val application: Application,
    private val graphQLCatalogRepository: GraphQLCatalogRepository,
    private val billingService: BillingService,
    private val persistentDataService: PersistentDataService,
    private val entitlementManager: EntitlementManager,
    private val trackingService: TrackingService
) : PurchasesManager {

    /**
     * Each receipt record is stored under KEY_PREFIX_RECEIPT followed by a receipt identifier, and
     * its value is the save time in milliseconds; the four other keys name tracking user flags.
     */
    companion object : KLogging() {
        private const val KEY_PREFIX_RECEIPT = "cpm_receipt_"
        private const val KEY_HAS_ACTIVE_SUBSCRIPTION_CODE = "HAS_ACTIVE_SUBSCRIPTION_CODE"
        private const val KEY_HAS_ACTIVE_SUBSCRIPTION = "HAS_ACTIVE_SUBSCRIPTION"
        private const val KEY_HAS_ACTIVE_TRIAL = "HAS_ACTIVE_TRIAL"
        private const val KEY_HAS_PURCHASED_ISSUE = "HAS_PURCHASED_ISSUE"
    }

    /**
     * A copy-on-write set iterates over a snapshot, so a listener may add or remove listeners
     * during a callback without breaking the loop, and adding the same listener twice has no
     * effect.
     */
    private val listeners: MutableSet<PurchasesManager.PurchasesListener> = CopyOnWriteArraySet()

    private val disposables = CompositeDisposable()

    override suspend fun getPrices(skus: List<String>): Map<String, ProductPrice> {
        return billingService.getPrices(skus).convert()
    }

    override fun dispose() {
        disposables.dispose()
    }

    /**
     * Every issue is reported as supported, whatever its type.
     */
    override fun isIssueSupported(issue: Issue): Boolean {
        return true
    }

    /**
     * The listeners are notified before the billing result is returned, so callers see the result
     * only after validation and the callbacks have finished.
     */
    override suspend fun purchase(activity: Activity, productId: String): Result<PurchaseReceipt?, BillingException> {
        val result = billingService.purchase(activity, productId)
        handlePurchaseResult(productId, result)
        return result
    }

    override suspend fun subscribe(
        activity: Activity,
        sku: String,
        oldSku: String,
        prorationMode: ProrationMode
    ): Result<PurchaseReceipt?, BillingException> {
        val result = billingService.subscribe(activity, sku, oldSku, prorationMode)
        handlePurchaseResult(sku, result)
        return result
    }

    override fun removeListener(listener: PurchasesManager.PurchasesListener) {
        this.listeners.remove(listener)
    }

    /**
     * An issue is accessible when it needs no purchase or the user is entitled to it; for example,
     * requiresPurchase true with isEntitled false gives false, and any non-catalog issue throws
     * instead.
     */
    override fun isIssueAccessible(issue: BaseIssue): Boolean {
        if (issue is CatalogIssue) {
            return !issue.requiresPurchase || issue.isEntitled
        } else {
            throw UnsupportedOperationException("Not supported for Catalog-API")
        }
    }

    override fun addListener(listener: PurchasesManager.PurchasesListener) {
        this.listeners.add(listener)
    }

    /**
     * Uploads any existing (unknown) purchase receipts to the backend,
     * updates the user's purchase attributes and verifies the entitlement login.
     */
    override fun update() {
        // The three steps below each have their own try block, so a failed receipt upload still
        // lets the user flags and the entitlement check run. All of them block the calling thread
        // through runBlocking, blockingGet or blockingAwait.
        try {
            val bundleId = application.packageName
            // Only receipts with no stored record are mapped and uploaded, so repeated update
            // calls do not send the same receipts again.
            val receipts = runBlocking { billingService.restoreReceipts() }
                .filter { !isReceiptSaved(it) }
                .map { ReceiptMapper.toCatalogReceipt(it, bundleId) }
            if (receipts.isNotEmpty()) {
                val uploadResult = graphQLCatalogRepository
                    .uploadReceipts(receipts)
                    .blockingGet()
                // Listeners hear about a restore only when at least one receipt comes back marked
                // as uploaded; receipts that are not marked as uploaded are not saved and are
                // considered again on the next update.
                var hasUploaded = false
                uploadResult.receipts.forEach {
                    if (it.isUploaded) {
                        saveReceipt(it)
                        hasUploaded = true
                    }
                }
                if (hasUploaded) {
                    listeners.forEach { it.onPurchasesRestored() }
                }
            }
        } catch (e: Exception) {
            logger().error(e) { "Error uploading Google Play receipts: ${e.message}" }
        }
        try {
            // Each flag is true only if the matching option appears in the list, so an option the
            // backend omits sets its flag to false rather than leaving the old value.
            val options = graphQLCatalogRepository.purchaseOptions().blockingGet().options
            trackingService.setUserFlag(KEY_HAS_ACTIVE_SUBSCRIPTION_CODE, options.contains(SUBSCRIPTION_CODE))
            trackingService.setUserFlag(KEY_HAS_ACTIVE_SUBSCRIPTION, options.contains(APP_STORE_SUBSCRIPTION))
            trackingService.setUserFlag(KEY_HAS_PURCHASED_ISSUE, options.contains(APP_STORE_PURCHASE))
            trackingService.setUserFlag(KEY_HAS_ACTIVE_TRIAL, options.contains(TRIAL))
        } catch (e: Exception) {
            logger().error(e) { "Error updating user attributes: ${e.message}" }
        }
        try {
            // execute an entitlement login to verify the user's entitlement
            entitlementManager.loginUser().verifyEntitlement().blockingAwait()
        } catch (e: Exception) {
            logger().error(e) { "Error verifying entitlement login: ${e.message}" }
        }
    }

    private suspend fun handlePurchaseResult(
        productId: String,
        result: Result<PurchaseReceipt?, BillingException>
    ) {
        // With an Ok result and no receipt, the purchase is reported as finished without
        // validation. With a receipt, it is uploaded and reported as failed with VALIDATION_FAILED
        // if the backend marks the result invalid, or saved and reported as finished otherwise. An
        // Err passes its own failure reason to the listeners.
        return when (result) {
            is Ok -> {
                val receipt = result.value
                if (receipt == null) {
                    // no receipt -> nothing to validate
                    listeners.forEach { it.onPurchaseFinished(productId) }
                } else {
                    val bundleId = application.packageName
                    val catalogReceipt = ReceiptMapper.toCatalogReceipt(receipt, bundleId)
                    // validation
                    val validationResult = graphQLCatalogRepository.uploadReceipts(listOf(catalogReceipt)).await()

                    if (validationResult.isInvalid) {
                        listeners.forEach { it.onPurchaseFailed(productId, FailureReason.VALIDATION_FAILED) }
                    } else {
                        // Every receipt in the response is saved here, without the isUploaded
                        // check that update applies.
                        validationResult.receipts.forEach { saveReceipt(it) }
                        listeners.forEach { it.onPurchaseFinished(productId) }
                    }
                }
            }
            is Err -> listeners.forEach { it.onPurchaseFailed(productId, result.error.reason) }
        }
    }

    private fun isReceiptSaved(receipt: PurchaseReceipt): Boolean {
        // The lookup key is the hex SHA-256 of the receipt data, and the default of -1 means no
        // record exists; any stored timestamp counts as saved.
        val receiptHash = receipt.data.encode().sha256().hex()
        val receiptSavedTimestamp = persistentDataService.getLong(KEY_PREFIX_RECEIPT + receiptHash, -1)
        return receiptSavedTimestamp != -1L
    }

    private fun saveReceipt(receipt: CatalogReceipts.Receipt) {
        logger().info { "Save receipt as uploaded: $receipt" }
        // The record is stored under the id the backend returned, with the current time as its
        // value.
        persistentDataService.putLong(KEY_PREFIX_RECEIPT + receipt.id, System.currentTimeMillis())
    }
}
