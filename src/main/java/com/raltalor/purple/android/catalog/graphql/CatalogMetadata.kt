/*
 * Wraps the catalog API's metadata object, kept as unparsed JSON that may be null.
 */
package com.raltalor.purple.android.catalog.graphql

import com.google.gson.JsonElement

data class CatalogMetadata(val data: JsonElement?)
