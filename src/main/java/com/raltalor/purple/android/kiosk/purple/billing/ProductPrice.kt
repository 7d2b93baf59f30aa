/*
 * A product's price held as a single string.
 */
package com.raltalor.purple.android.kiosk.purple.billing

data class ProductPrice(val price: String)
