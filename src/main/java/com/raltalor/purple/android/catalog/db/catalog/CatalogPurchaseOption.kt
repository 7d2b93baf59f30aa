/*
 * Four purchase options, ordered and compared by declaration.
 */
package com.raltalor.purple.android.catalog.db.catalog

enum class CatalogPurchaseOption {
    APP_STORE_PURCHASE,
    APP_STORE_SUBSCRIPTION,
    SUBSCRIPTION_CODE,
    TRIAL
}
