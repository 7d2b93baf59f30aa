/*
 * The DAO reads a NULL name as empty; value may stay null.
 */
package com.raltalor.purple.android.catalog.db.catalog

data class CatalogProperty(val name: String, val value: String?)
