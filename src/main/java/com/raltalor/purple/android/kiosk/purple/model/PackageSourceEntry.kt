/*
 * A package source entry with the same fields as IssueSource.
 */
package com.raltalor.purple.android.kiosk.purple.model

data class PackageSourceEntry(
    override val id: String,
    override val url: String,
    override val size: Long
) : PackageSource
