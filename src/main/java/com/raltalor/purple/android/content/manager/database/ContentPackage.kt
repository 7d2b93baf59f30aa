/*
 * Describes a stored content package: its issue and version, content type, storage id and install
 * state.
 */
package com.raltalor.purple.android.content.manager.database

import com.raltalor.purple.android.content.PackageInstallState

data class ContentPackage(
    val issueId: String,
    val version: Int,
    val contentType: String,
    val storageId: String,
    val state: PackageInstallState
)
