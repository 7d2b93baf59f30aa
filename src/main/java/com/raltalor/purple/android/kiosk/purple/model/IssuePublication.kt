/*
 * The publication an issue belongs to; both fields may be null.
 */
package com.raltalor.purple.android.kiosk.purple.model

data class IssuePublication(val id: String?, val name: String?)
