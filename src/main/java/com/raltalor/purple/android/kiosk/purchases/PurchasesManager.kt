package com.raltalor.purple.android.kiosk.purchases

interface PurchasesManager {
    fun addListener(listener: PurchasesListener)

    fun removeListener(listener: PurchasesListener)

    interface PurchasesListener {
        fun onPurchasesRestored()

        fun onPurchaseFinished(productId: String)
    }
}
