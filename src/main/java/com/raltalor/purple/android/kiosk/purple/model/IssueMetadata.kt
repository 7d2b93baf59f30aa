/*
 * Free-form string metadata of an issue, keyed by field name.
 */
package com.raltalor.purple.android.kiosk.purple.model

data class IssueMetadata(val fields: Map<String, String>)
