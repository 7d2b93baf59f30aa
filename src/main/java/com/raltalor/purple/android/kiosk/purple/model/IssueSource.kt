/*
 * A source an issue's package is fetched from: id, url, size.
 */
package com.raltalor.purple.android.kiosk.purple.model

data class IssueSource(
    override val id: String,
    override val url: String,
    override val size: Long
) : PackageSource
