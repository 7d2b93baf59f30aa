/*
 * Carries only a message, with no underlying cause attached.
 */
package com.raltalor.purple.android.catalog.graphql

class CatalogApiException(message: String) : Exception(message)
