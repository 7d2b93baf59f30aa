/*
 * Addressed, sized package data, implemented by IssueSource and PackageSourceEntry.
 */
package com.raltalor.purple.android.kiosk.purple.model

interface PackageSource {
    val id: String
    val url: String
    val size: Long
}
