/*
 * Serves catalog data by posting documents from CatalogQueries and keeping issues and previews in
 * the catalog database. Every remote call goes through query, which runs the blocking request on
 * the IO scheduler and yields the response's data object or fails with CatalogApiException. Then
 * lookup, previews and page save each returned issue or preview through the DAO inside their map
 * step, so results are stored only when someone subscribes to the Single. Local reads pass SQL
 * WHERE clauses to the DAO on IO threads, and the DownloadableIssueService overrides adapt these
 * results to Issue.
 */
package com.raltalor.purple.android.catalog.graphql

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.raltalor.purple.android.catalog.CatalogReceipts
import com.raltalor.purple.android.catalog.db.CatalogDao
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogPublication
import com.raltalor.purple.android.content.DownloadableIssueService
import com.raltalor.purple.android.kiosk.purple.model.Issue
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The catalog: remote queries go as GraphQL over HTTP to [baseUrl]/graphql, issues and previews
 * are kept in the local catalog database.
 */
class GraphQLCatalogRepository(
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val dao: CatalogDao
) : DownloadableIssueService {

    /**
     * One instance encodes every request and parses every answer; Gson is thread-safe, so
     * concurrent IO threads can share it.
     */
    private val gson = Gson()

    /**
     * If the answer has no metadata field, get returns null and the wrapper holds null.
     */
    fun getMetadata(): Single<CatalogMetadata> =
        query(CatalogQueries.METADATA, emptyMap()).map { CatalogMetadata(it.get("metadata")) }

    /**
     * Unlike getPublications, this goes through page, so every issue on the returned page is also
     * saved locally.
     */
    fun getIssues(filter: JsonObject?, sort: JsonObject?, limit: Int?, after: String?): Single<JsonElement> =
        page(CatalogQueries.ISSUES, "issues", mapOf("filter" to filter, "sort" to sort, "limit" to limit, "after" to after))

    /**
     * Returns the publications connection as raw JSON; the nested issues are not saved, since this
     * calls query rather than page.
     */
    fun getPublications(
        filter: JsonObject?, sort: JsonObject?, limit: Int?, after: String?, includeStandalone: Boolean?,
        issuesFilter: JsonObject?, issuesSort: JsonObject?, issuesLimit: Int?, issuesAfter: String?
    ): Single<JsonElement> = query(
        CatalogQueries.PUBLICATIONS, mapOf(
            "filter" to filter, "sort" to sort, "limit" to limit, "after" to after, "includeStandalone" to includeStandalone,
            "issuesFilter" to issuesFilter, "issuesSort" to issuesSort, "issuesLimit" to issuesLimit, "issuesAfter" to issuesAfter
        )
    ).map { it.get("publications") }

    /**
     * Both offset and after are forwarded, and null ones are dropped before sending.
     */
    fun getPublicationProducts(filter: JsonObject?, limit: Int?, offset: Int?, after: String?): Single<JsonElement> =
        query(CatalogQueries.PUBLICATION_PRODUCTS, mapOf("filter" to filter, "limit" to limit, "offset" to offset, "after" to after))
            .map { it.get("publicationProducts") }

    fun getSubscriptions(filter: JsonObject?, limit: Int?, after: String?): Single<JsonElement> =
        query(CatalogQueries.SUBSCRIPTIONS, mapOf("filter" to filter, "limit" to limit, "after" to after)).map { it.get("subscriptions") }

    fun getCategories(
        filter: JsonObject?, sort: JsonObject?, limit: Int?, after: String?, enabled: Boolean?,
        issuesFilter: JsonObject?, issuesSort: JsonObject?, issuesLimit: Int?, issuesAfter: String?
    ): Single<JsonElement> = query(
        CatalogQueries.CATEGORIES, mapOf(
            "filter" to filter, "sort" to sort, "limit" to limit, "after" to after, "enabled" to enabled,
            "issuesFilter" to issuesFilter, "issuesSort" to issuesSort, "issuesLimit" to issuesLimit, "issuesAfter" to issuesAfter
        )
    ).map { it.get("categories") }

    /**
     * Only phrase is required; matching issues are saved locally through page.
     */
    fun search(
        phrase: String, searchTitle: Boolean?, searchDescription: Boolean?, searchFullText: Boolean?, searchTags: Boolean?,
        sort: JsonObject?, limit: Int?, after: String?
    ): Single<JsonElement> = page(
        CatalogQueries.SEARCH, "search", mapOf(
            "phrase" to phrase, "searchTitle" to searchTitle, "searchDescription" to searchDescription,
            "searchFullText" to searchFullText, "searchTags" to searchTags, "sort" to sort, "limit" to limit, "after" to after
        )
    )

    /**
     * The local issues with one of these ids, or whose preview has one of them; with [purchased]
     * only those the user may read.
     */
    suspend fun getLocalIssuesByIds(ids: List<String>, purchased: Boolean): List<CatalogIssue> =
        getLocalIssuesSingle(ids, purchased).await()

    /**
     * The ids are bound twice, once for each IN list; for ids [a, b] the marks are "?, ?" and the
     * arguments a, b, a, b. With purchased false every row is kept, and otherwise each issue's
     * isPurchased decides.
     */
    fun getLocalIssuesSingle(ids: List<String>, purchased: Boolean): Single<List<CatalogIssue>> = local {
        val marks = ids.joinToString { "?" }
        dao.issues("i.id IN ($marks) OR i.id IN (SELECT issue_id FROM preview_issues WHERE id IN ($marks))", *(ids + ids).toTypedArray())
            .filter { !purchased || it.isPurchased() }
    }

    /**
     * The clause "1" is always true, so every stored issue is returned.
     */
    suspend fun getLocalIssues(): List<CatalogIssue> = withContext(Dispatchers.IO) { dao.issues("1") }

    /**
     * Same always-true clause, returning every stored preview.
     */
    suspend fun getLocalPreviewIssues(): List<CatalogPublication> = withContext(Dispatchers.IO) { dao.previews("1") }

    /**
     * Emits the first matching row or completes empty; the read runs at subscription on the IO
     * scheduler.
     */
    fun localIssueById(id: String): Maybe<CatalogIssue> = localFirst { dao.issues("i.id = ?", id) }

    fun localPreviewIssueById(id: String): Maybe<CatalogPublication> = localFirst { dao.previews("pi.id = ?", id) }

    /**
     * Asks the API for the issue by id, saves the answer locally, and fails with
     * CatalogApiException when no issue comes back.
     */
    fun fetchIssue(issue: CatalogIssue): Single<CatalogIssue> =
        lookup(mapOf("ids" to listOf(issue.id))).map { it.firstOrNull() ?: throw CatalogApiException("Issue ${issue.id} not found") }

    /**
     * Preview counterpart of fetchIssue, saving the preview and failing when none is returned.
     */
    fun fetchPreviewIssue(preview: CatalogPublication): Single<CatalogPublication> =
        previews(listOf(preview.id)).map { it.firstOrNull() ?: throw CatalogApiException("Preview ${preview.id} not found") }

    /**
     * An empty list returns at once, without a request.
     */
    suspend fun fetchIssues(issues: List<CatalogIssue>): List<CatalogIssue> =
        if (issues.isEmpty()) emptyList() else lookup(mapOf("ids" to issues.map { it.id })).await()

    suspend fun fetchPreviewIssues(previews: List<CatalogPublication>): List<CatalogPublication> =
        if (previews.isEmpty()) emptyList() else previews(previews.map { it.id }).await()

    /**
     * The delete runs only when the Completable is subscribed, on the IO scheduler.
     */
    fun deleteLocalIssue(id: String): Completable = Completable.fromAction { dao.delete(id) }.subscribeOn(Schedulers.io())

    /**
     * Each receipt is sent as a map of id, data and bundleId, and the uploadReceipts object in the
     * answer is parsed into CatalogReceipts.
     */
    fun uploadReceipts(receipts: List<CatalogReceipts.Receipt>): Single<CatalogReceipts> =
        query(CatalogQueries.UPLOAD_RECEIPTS, mapOf("receipts" to receipts.map { mapOf("id" to it.id, "data" to it.data, "bundleId" to it.bundleId) }))
            .map { gson.fromJson(it.get("uploadReceipts"), CatalogReceipts::class.java) }

    /**
     * Gson maps the purchaseOptions object onto CatalogPurchaseOptions by its options field.
     */
    fun purchaseOptions(): Single<CatalogPurchaseOptions> =
        query(CatalogQueries.PURCHASE_OPTIONS, emptyMap()).map { gson.fromJson(it.get("purchaseOptions"), CatalogPurchaseOptions::class.java) }

    /**
     * Typing localFirst as Issue lets the DAO's List<CatalogIssue> pass as List<Issue>, since
     * Kotlin's List is covariant.
     */
    override fun localIssueByAlias(alias: String): Maybe<Issue> = localFirst<Issue> { dao.issues("i.alias = ?", alias) }

    /**
     * Remote lookup by alias; every returned issue is saved locally before the first one is
     * emitted.
     */
    override fun issueByAlias(alias: String): Maybe<Issue> = lookup(mapOf("alias" to alias)).flatMapMaybe { firstOf(it) }

    override fun localIssueByExternalId(externalId: String): Maybe<Issue> = localFirst<Issue> { dao.issues("i.external_id = ?", externalId) }

    override fun issueByExternalId(externalId: String): Maybe<Issue> =
        lookup(mapOf("externalId" to externalId)).flatMapMaybe { firstOf(it) }

    /**
     * Local only and without the purchased filter; the map only widens the element type.
     */
    override fun localIssuesByIds(ids: List<String>): Single<List<Issue>> = getLocalIssuesSingle(ids, false).map<List<Issue>> { it }

    override fun issueById(id: String): Maybe<Issue> = lookup(mapOf("ids" to listOf(id))).flatMapMaybe { firstOf(it) }

    /**
     * Remote lookup that saves every returned issue before emitting the list.
     */
    override fun fetchIssues(ids: List<String>): Single<List<Issue>> = lookup(mapOf("ids" to ids)).map<List<Issue>> { it }

    /**
     * Reads only local data: the previews are tried only when no stored issue has this id, and
     * neither step calls the API.
     */
    override fun findIssue(id: String): Maybe<Issue> =
        localIssueById(id).cast(Issue::class.java).switchIfEmpty(localPreviewIssueById(id).cast(Issue::class.java))

    /**
     * Empty when nothing was found; otherwise only the first issue is emitted.
     */
    private fun firstOf(issues: List<CatalogIssue>): Maybe<Issue> =
        issues.firstOrNull()?.let { Maybe.just<Issue>(it) } ?: Maybe.empty()

    /**
     * Issues the API answers are stored locally, replacing the stored copies.
     */
    private fun lookup(variables: Map<String, Any?>): Single<List<CatalogIssue>> =
        query(CatalogQueries.ISSUE_LOOKUP, variables).map { data ->
            gson.fromJson<List<CatalogIssue>>(data.get("issueLookup"), object : TypeToken<List<CatalogIssue>>() {}.type)
                .onEach { dao.saveIssue(it) }
        }

    /**
     * Like lookup, but for previews: each returned preview is saved with savePreview before the
     * list is emitted.
     */
    private fun previews(ids: List<String>): Single<List<CatalogPublication>> =
        query(CatalogQueries.PREVIEWS, mapOf("ids" to ids)).map { data ->
            gson.fromJson<List<CatalogPublication>>(data.get("previews"), object : TypeToken<List<CatalogPublication>>() {}.type)
                .onEach { dao.savePreview(it) }
        }

    /**
     * The saves run inside map, so they happen on the IO thread that made the request, before the
     * unchanged connection object reaches the subscriber.
     */
    private fun page(query: String, field: String, variables: Map<String, Any?>): Single<JsonElement> =
        query(query, variables).map { data ->
            data.getAsJsonObject(field).also { page ->
                page.getAsJsonArray("nodes").forEach { dao.saveIssue(gson.fromJson(it, CatalogIssue::class.java)) }
            }
        }

    private fun query(query: String, variables: Map<String, Any?>): Single<JsonObject> = Single.fromCallable {
        // Null variables are dropped so the server sees them as absent; getIssues with only limit
        // 20 sends variables {"limit":20}.
        val body = gson.toJson(mapOf("query" to query, "variables" to variables.filterValues { it != null }))
        // trimEnd allows baseUrl with or without a trailing slash, giving exactly one slash before
        // graphql.
        val request = Request.Builder().url("${baseUrl.trimEnd('/')}/graphql").post(body.toRequestBody(JSON)).build()
        // use closes the response on every path, including the throws below.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A status outside 2xx fails the Single before the body is read.
                throw CatalogApiException("Catalog API answered ${response.code}")
            }
            val result = gson.fromJson(response.body!!.charStream(), JsonObject::class.java)
            // GraphQL can return errors with a success status; any non-empty errors array fails
            // the call with the messages joined, so two errors give "A, B". An empty array counts
            // as success.
            result.getAsJsonArray("errors")?.takeIf { it.size() > 0 }?.let {
                throw CatalogApiException(it.joinToString { error -> error.asJsonObject.get("message").asString })
            }
            // Only the data object goes on; each caller reads its own root field from it.
            result.getAsJsonObject("data")
        }
    }.subscribeOn(Schedulers.io())

    /**
     * Wraps a blocking DAO read so it runs at subscription on the IO scheduler.
     */
    private fun <T> local(block: () -> T): Single<T> = Single.fromCallable(block).subscribeOn(Schedulers.io())

    /**
     * defer delays the DAO call until subscription, so it runs on the IO scheduler and runs again
     * on each new subscription.
     */
    private fun <T : Any> localFirst(block: () -> List<T>): Maybe<T> =
        Maybe.defer { block().firstOrNull()?.let { Maybe.just(it) } ?: Maybe.empty() }.subscribeOn(Schedulers.io())

    companion object {
        // Media type sent with every request body.
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
