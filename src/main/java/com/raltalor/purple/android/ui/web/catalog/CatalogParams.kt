/*
 * Request shapes for the catalog bridge, read from the page's JSON. Filters and sorts stay raw
 * JsonObjects. Every field is nullable with a null default, so an omitted key reads as null, and
 * lists page with a limit and an after cursor.
 */
package com.raltalor.purple.android.ui.web.catalog

import com.google.gson.JsonObject

/**
 * Also nested inside PublicationsParams and CategoriesParams, as their issues field.
 */
data class IssuesParams(val filter: JsonObject? = null, val sort: JsonObject? = null, val limit: Int? = null, val after: String? = null)

data class PublicationsParams(
    val filter: JsonObject? = null,
    val sort: JsonObject? = null,
    val limit: Int? = null,
    val after: String? = null,
    val includeStandalone: Boolean? = null,
    val issues: IssuesParams? = null
)

/**
 * Carries an offset as well as the after cursor, unlike the other list params.
 */
data class PublicationProductsParams(val filter: JsonObject? = null, val limit: Int? = null, val offset: Int? = null, val after: String? = null)

data class SubscriptionsParams(val filter: JsonObject? = null, val limit: Int? = null, val after: String? = null)

data class SyncLocalIssuesParams(val issueIds: List<String>? = null)

data class CategoriesParams(
    val filter: JsonObject? = null,
    val sort: JsonObject? = null,
    val limit: Int? = null,
    val after: String? = null,
    val enabled: Boolean? = null,
    val issues: IssuesParams? = null
)

/**
 * Unlike the other params, the filter here is typed: SearchFilter holds four optional flags
 * instead of raw JSON.
 */
data class SearchParams(
    val phrase: String? = null,
    val filter: SearchFilter? = null,
    val sort: JsonObject? = null,
    val limit: Int? = null,
    val after: String? = null
)

data class SearchFilter(
    val searchTitle: Boolean? = null,
    val searchDescription: Boolean? = null,
    val searchFullText: Boolean? = null,
    val searchTags: Boolean? = null
)

data class IssueIdParams(val issueId: String? = null)

data class StartDownloadsParams(val issueIds: List<String>? = null)

data class IssueStateParams(val kioskId: String? = null, val issueId: String? = null, val version: Int? = null)

data class IssueStatesParams(val issues: List<IssueVersion>? = null)

data class IssueVersion(val issueId: String, val version: Int? = null)
