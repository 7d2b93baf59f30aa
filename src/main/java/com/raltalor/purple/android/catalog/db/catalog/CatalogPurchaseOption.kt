package com.raltalor.purple.android.catalog.db.catalog

enum class CatalogPurchaseOption {
    APP_STORE_PURCHASE,
    SUBSCRIPTION_CODE,
    TRIAL
}
