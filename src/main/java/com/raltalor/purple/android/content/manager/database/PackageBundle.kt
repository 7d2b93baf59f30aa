/*
 * Describes one downloadable file of an issue version, with its file name, size and url.
 */
package com.raltalor.purple.android.content.manager.database

data class PackageBundle(
    val id: String,
    val fileName: String,
    val size: Long,
    val issueId: String,
    val version: Int,
    val url: String
)
