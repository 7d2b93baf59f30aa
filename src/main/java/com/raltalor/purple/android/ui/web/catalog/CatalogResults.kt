/*
 * Result and error shapes the catalog bridge writes back. StatusEntry leaves errorCode null unless
 * one is given, as for a successful start.
 */
package com.raltalor.purple.android.ui.web.catalog

import com.google.gson.JsonElement

data class MetadataResult(val data: JsonElement?)

data class GlobalIssues(val issues: List<LocalIssue>, val previews: List<LocalPreviewIssue>)

data class StartDownloadsResult(val results: Map<String, StatusEntry>)

data class StatusEntry(val success: Boolean, val errorCode: StartDownloadError? = null)

enum class StartDownloadError { NOT_FOUND, PAYMENT_REQUIRED, UNKNOWN }

enum class PauseDownloadError { NOT_FOUND, UNKNOWN }

enum class DeleteIssueError { UNKNOWN }
