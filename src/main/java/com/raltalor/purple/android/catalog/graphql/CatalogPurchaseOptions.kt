/*
 * Holds the purchase option list that Gson reads from the catalog API's purchaseOptions answer.
 */
package com.raltalor.purple.android.catalog.graphql

import com.raltalor.purple.android.catalog.db.catalog.CatalogPurchaseOption

data class CatalogPurchaseOptions(val options: List<CatalogPurchaseOption>)
