/*
 * Bridges a WebView page to the issue catalog, letting page script query the catalog, start, pause
 * and delete issue downloads, and watch issue state. Most entry points take a callback id and a
 * JSON params string, parse it with Gson, and either run suspending repository work through
 * launchForResult or launchWithNoResult, or build an Rx chain stored in pendingJobs under the
 * callback id and subscribed with subscribeOnce. Long-lived listeners are also kept in
 * pendingJobs, under fixed string keys, and the matching remove method disposes them by the same
 * key. Work runs on Dispatchers.Default, while dialogs and Rx completions are moved to uiScheduler
 * or Dispatchers.Main first.
 */
package com.raltalor.purple.android.ui.web.catalog

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.JsonSyntaxException
import com.raltalor.purple.android.account.AccountService
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.catalog.db.catalog.CatalogPublication
import com.raltalor.purple.android.catalog.graphql.CatalogRepository
import com.raltalor.purple.android.catalog.graphql.toGraphqlIssueState
import com.raltalor.purple.android.commons.connectivity.ConnectivityService
import com.raltalor.purple.android.content.IssueInstallState
import com.raltalor.purple.android.entitlement.EntitlementManager
import com.raltalor.purple.android.entitlement.EntitlementManager.LoginState
import com.raltalor.purple.android.kiosk.IssueCleanupManager
import com.raltalor.purple.android.kiosk.IssueState
import com.raltalor.purple.android.kiosk.KioskContext
import com.raltalor.purple.android.kiosk.KioskManager
import com.raltalor.purple.android.kiosk.KioskNavigator
import com.raltalor.purple.android.kiosk.purchases.PurchasesManager
import com.raltalor.purple.android.kiosk.purchases.SubscriptionCodesManager
import com.raltalor.purple.android.kiosk.purple.billing.FailureReason
import com.raltalor.purple.android.kiosk.purple.model.Issue
import com.raltalor.purple.android.kiosk.purple.model.IssueIdParser
import com.raltalor.purple.android.kiosk.purple.model.IssueIds
import com.raltalor.purple.android.kiosk.purple.model.KioskIssue
import com.raltalor.purple.android.ui.web.BaseJavaScriptInterface
import com.raltalor.purple.android.ui.web.ErrorPayload
import com.raltalor.purple.android.ui.web.JavascriptApiException
import com.raltalor.purple.android.ui.web.JavascriptErrorEvent
import com.raltalor.purple.android.ui.web.JsonUtils
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.asObservable
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.rx2.awaitSingleOrNull
import kotlinx.coroutines.withContext
import mu.KLogging
import java.util.concurrent.TimeUnit

class CatalogJavaScriptInterface @JvmOverloads constructor(
    webView: WebView,
    private val kioskContext: KioskContext,
    private val catalogRepository: CatalogRepository,
    private val kioskManager: KioskManager,
    private val issueContentManager: KioskNavigator,
    private val kioskPurchasesManager: PurchasesManager,
    private val subscriptionCodesManager: SubscriptionCodesManager,
    private val entitlementManager: EntitlementManager,
    private val issueCleanupManager: IssueCleanupManager,
    private val connectivityService: ConnectivityService,
    private val accountService: AccountService,
    private val uiScheduler: Scheduler = AndroidSchedulers.mainThread()
) : BaseJavaScriptInterface(webView) {

    /**
     * Takes no params; the metadata Rx result is awaited and only its data field is wrapped in
     * MetadataResult.
     */
    @JavascriptInterface
    fun getMetadata(
        callbackId: String
    ) {
        // Uses the shared scope, unlike syncLocalIssues and startDownloads, which launch in
        // GlobalScope.
        launchForResult(scope, callbackId) {
            withContext(Dispatchers.Default) {
                val metadata = catalogRepository.getMetadata().await()
                MetadataResult(metadata.data)
            }
        }
    }

    @JavascriptInterface
    fun getIssues(
        callbackId: String, params: String?
    ) {
        launchForResult(scope, callbackId) {
            // Malformed JSON is reported to parseErrorHandler and then treated like absent params.
            // Gson returns null for null input, so both cases fall back to a default IssuesParams
            // rather than failing the call.
            val issuesParams = try {
                JsonUtils.gson.fromJson(params, IssuesParams::class.java)
            } catch (e: JsonSyntaxException) {
                JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
                null
            } ?: IssuesParams()
            val filter = issuesParams.filter
            val sort = issuesParams.sort
            val limit = issuesParams.limit
            val after = issuesParams.after
            withContext(Dispatchers.Default) {
                catalogRepository.getIssues(filter, sort, limit, after).await()
            }
        }
    }

    @JavascriptInterface
    fun getPublications(
        callbackId: String, params: String?
    ) {
        logger.debug { "getPublications(callbackId=$callbackId, params=$params)" }
        launchForResult(scope, callbackId) {
            val publicationsParams = try {
                JsonUtils.gson.fromJson(params, PublicationsParams::class.java)
            } catch (e: JsonSyntaxException) {
                JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
                null
            } ?: PublicationsParams()
            val filter = publicationsParams.filter
            val sort = publicationsParams.sort
            val limit = publicationsParams.limit
            val after = publicationsParams.after
            val includeStandalone = publicationsParams.includeStandalone
            // The nested issues block is optional; when it is absent, all four per-publication
            // issue arguments are passed to the repository as null.
            val issues = publicationsParams.issues
            withContext(Dispatchers.Default) {
                catalogRepository.getPublications(
                    filter,
                    sort,
                    limit,
                    after,
                    includeStandalone,
                    issues?.filter,
                    issues?.sort,
                    issues?.limit,
                    issues?.after
                ).await()
            }
        }
    }

    @JavascriptInterface
    fun getPublicationProducts(
        callbackId: String, params: String?
    ) {
        launchForResult(scope, callbackId) {
            val publicationProductsParams = try {
                JsonUtils.gson.fromJson(params, PublicationProductsParams::class.java)
            } catch (e: JsonSyntaxException) {
                JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
                null
            } ?: PublicationProductsParams()
            val filter = publicationProductsParams.filter
            val limit = publicationProductsParams.limit
            val offset = publicationProductsParams.offset
            val after = publicationProductsParams.after
            withContext(Dispatchers.Default) {
                catalogRepository.getPublicationProducts(filter, limit, offset, after).await()
            }
        }
    }

    @JavascriptInterface
    fun getSubscriptions(
        callbackId: String, params: String?
    ) {
        launchForResult(scope, callbackId) {
            val subscriptionsParams = try {
                JsonUtils.gson.fromJson(params, SubscriptionsParams::class.java)
            } catch (e: JsonSyntaxException) {
                JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
                null
            } ?: SubscriptionsParams()
            val filter = subscriptionsParams.filter
            val limit = subscriptionsParams.limit
            val after = subscriptionsParams.after
            withContext(Dispatchers.Default) {
                catalogRepository.getSubscriptions(filter, limit, after).await()
            }
        }
    }

    /**
     * Refreshes already stored issues for the given ids. Unlike the listing methods, missing or
     * malformed params and an empty id list are errors, and the device must be online before any
     * lookup starts.
     */
    @JavascriptInterface
    fun syncLocalIssues(
        callbackId: String,
        params: String?
    ) {
        launchWithNoResult(GlobalScope, callbackId, Dispatchers.Default) {
            // The parentheses make .issueIds apply only to successfully parsed params; any other
            // case throws ILLEGAL_ARGUMENTS first.
            val issueIds = (try {
                JsonUtils.gson.fromJson(params, SyncLocalIssuesParams::class.java)
            } catch (e: JsonSyntaxException) {
                JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
                null
            } ?: throw JavascriptApiException("ILLEGAL_ARGUMENTS", "No valid params provided")).issueIds

            if (issueIds.isNullOrEmpty()) {
                throw JavascriptApiException("ILLEGAL_ARGUMENTS", "No valid issueIds provided")
            }

            if (connectivityService.isConnected().not()) {
                throw JavascriptApiException("NETWORK", "No internet connection available")
            }

            withContext(Dispatchers.Default) {
                val issues = catalogRepository.getLocalIssuesByIds(issueIds, purchased = false)

                // For each issue, the preview branch takes precedence. Example: ids ["A","P"],
                // where local issue A has preview P with preview contents. Only P's preview is
                // fetched, and A's full content is not fetched even if A is purchased. A full
                // issue is fetched only when its preview was not requested or has no preview
                // contents, the issue is purchased, and its contents are non-empty.
                for (issue in issues) {
                    val publication = issue.previewIssue()
                    if (publication != null && publication.id in issueIds && publication.previewContents().isNotEmpty()) {
                        catalogRepository.fetchPreviewIssue(publication).await()
                    } else {
                        if (issue.isPurchased() && issue.contents().isNotEmpty()) {
                            catalogRepository.fetchIssue(issue).await()
                        }
                    }
                }
            }
        }
    }

    @JavascriptInterface
    fun getCategories(
        callbackId: String, params: String?
    ) {
        launchForResult(scope, callbackId) {
            val categoriesParams = try {
                JsonUtils.gson.fromJson(params, CategoriesParams::class.java)
            } catch (e: JsonSyntaxException) {
                JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
                null
            } ?: CategoriesParams()
            val filter = categoriesParams.filter
            val sort = categoriesParams.sort
            val limit = categoriesParams.limit
            val after = categoriesParams.after
            val enabled = categoriesParams.enabled
            val issues = categoriesParams.issues
            withContext(Dispatchers.Default) {
                catalogRepository.getCategories(
                    filter,
                    sort,
                    limit,
                    after,
                    enabled,
                    issues?.filter,
                    issues?.sort,
                    issues?.limit,
                    issues?.after
                ).await()
            }
        }
    }

    /**
     * The two local queries run concurrently as children of the withContext scope. If either
     * fails, the other is cancelled and the failure propagates. Each entry carries its current
     * install state from graphqlIssueState.
     */
    @JavascriptInterface
    fun getLocalIssues(
        callbackId: String
    ) {
        launchForResult(
            scope,
            callbackId
        ) {
            withContext(Dispatchers.Default) {
                val issuesDeferred = async {
                    catalogRepository.getLocalIssues().map { CatalogIssueMapper.toLocalIssue(it, it.graphqlIssueState()) }
                }
                val previewsDeferred = async {
                    catalogRepository.getLocalPreviewIssues().map { CatalogIssueMapper.toLocalPreviewIssue(it, it.graphqlIssueState()) }
                }
                GlobalIssues(
                    issuesDeferred.await(),
                    previewsDeferred.await()
                )
            }
        }
    }

    /**
     * Unlike the listing methods, search requires params. Null params, malformed JSON and a
     * missing phrase all throw IllegalArgumentException rather than JavascriptApiException.
     */
    @JavascriptInterface
    fun search(
        callbackId: String, params: String?
    ) {
        launchForResult(scope, callbackId) {
            val searchParams = params?.let {
                try {
                    JsonUtils.gson.fromJson(it, SearchParams::class.java)
                } catch (e: JsonSyntaxException) {
                    JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(it, e))
                    null
                }
            } ?: throw IllegalArgumentException("No valid params provided")
            val phrase = searchParams.phrase ?: throw IllegalArgumentException("No valid search phrase provided")
            val filter = searchParams.filter
            // A missing filter passes all four search-scope flags as null.
            withContext(Dispatchers.Default) {
                catalogRepository.search(
                    phrase,
                    filter?.searchTitle,
                    filter?.searchDescription,
                    filter?.searchFullText,
                    filter?.searchTags,
                    searchParams.sort,
                    searchParams.limit,
                    searchParams.after
                ).await()
            }
        }
    }

    /**
     * Validation runs directly on the bridge call. Android requires WebView calls to happen on the
     * WebView's UI thread, so every early error is posted to webView before returning.
     */
    @JavascriptInterface
    fun startDownload(
        callbackId: String, params: String?
    ) {
        val idParam = try {
            JsonUtils.gson.fromJson(params, IssueIdParams::class.java)
        } catch (e: JsonSyntaxException) {
            JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
            null
        }
        if (idParam == null) {
            webView.post {
                val error = ErrorPayload("ILLEGAL_ARGUMENTS", "No valid params provided")
                sendError(callbackId, JsonUtils.gson.toJson(error))
            }
            return
        }
        val issueId = idParam.issueId
        if (issueId.isNullOrBlank()) {
            webView.post {
                val error = ErrorPayload("ILLEGAL_ARGUMENTS", "No valid issueId provided")
                sendError(callbackId, JsonUtils.gson.toJson(error))
            }
            return
        }
        if (connectivityService.isConnected().not()) {
            webView.post {
                val error = ErrorPayload("NETWORK", "No internet connection available")
                sendError(callbackId, JsonUtils.gson.toJson(error))
            }
            return
        }
        // Each looked-up issue's preview publication is appended to the list, so the requested id
        // can name either an issue or a preview. If nothing matches, first throws
        // NoSuchElementException, and that error ends the Single.
        val downloadableIssue = catalogRepository.getLocalIssuesSingle(listOf(issueId), purchased = false)
            .flatMap { issues -> Single.just<List<KioskIssue>>(issues + issues.mapNotNull { it.previewIssue() }) }
            .map { issues: List<KioskIssue> -> issues.first { it.id == issueId } }
            .flatMap { issue: KioskIssue ->
                when {
                    // The first matching branch wins. An unpurchased CatalogIssue is rejected
                    // before the CatalogPublication test is reached.
                    issue is CatalogIssue && issue.isPurchased().not() ->
                        Single.error<KioskIssue>(JavascriptApiException("PAYMENT_REQUIRED", "Issue is not purchased"))

                    issue is CatalogPublication ->
                        catalogRepository.fetchPreviewIssue(issue)

                    issue is CatalogIssue -> {
                        catalogRepository.fetchIssue(issue)
                    }

                    else ->
                        Single.error<KioskIssue>(JavascriptApiException("NOT_FOUND", "Issue not found"))
                }

            }
        // The job is stored under the callback id. The cleanup-dialog check runs only after
        // startDownload completes. doOnError only logs, so download errors still reach
        // subscribeOnce. observeOn precedes doOnSuccess so that showDialog runs on uiScheduler,
        // and ignoreElement drops the boolean so only completion or error remains.
        pendingJobs[callbackId] = downloadableIssue.flatMapCompletable { downloadable: KioskIssue ->
            issueContentManager.startDownload(downloadable).doOnError { logger.warn { "Error: $it" } }
        }.andThen(issueCleanupManager.shouldShowCleanupDialog())
            .observeOn(uiScheduler)
            .doOnSuccess { shouldShow: Boolean ->
                if (shouldShow) {
                    this.kioskContext.showDialog(
                        this.issueCleanupManager.createCleanupDialog()
                    )
                }
            }.ignoreElement().subscribeOnce(callbackId)
    }

    /**
     * Batch version of startDownload. It produces a per-id status map instead of failing the whole
     * call when single ids cannot be downloaded. Params, id-list and connectivity failures still
     * abort the whole call.
     */
    @JavascriptInterface
    fun startDownloads(
        callbackId: String,
        params: String?
    ) {
        launchForResult(GlobalScope, callbackId, Dispatchers.Default) {
            val downloadsParams = try {
                JsonUtils.gson.fromJson(params, StartDownloadsParams::class.java)
            } catch (e: JsonSyntaxException) {
                JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
                null
            } ?: throw JavascriptApiException("ILLEGAL_ARGUMENTS", "No valid params provided")
            val issueIds = downloadsParams.issueIds

            if (issueIds.isNullOrEmpty()) {
                throw JavascriptApiException("ILLEGAL_ARGUMENTS", "No valid issueIds provided")
            }

            if (connectivityService.isConnected().not()) {
                throw JavascriptApiException("NETWORK", "No internet connection available")
            }

            val kioskIssues = catalogRepository.getLocalIssuesByIds(issueIds, purchased = false)
            val issuesById = kioskIssues.associateBy { it.id }
            // Preview publications are indexed by their own ids, so a requested id that names only
            // a preview can still be resolved.
            val publicationsById = kioskIssues.mapNotNull { it.previewIssue() }.associateBy { it.id }

            // Each requested id is first matched against issue ids and then against preview ids;
            // anything else becomes NotFound.
            val lookupResults = issueIds.map { issueId ->
                val issue = issuesById[issueId]
                if (issue != null) {
                    IssueLookupResult.Found(issueId, issue)
                } else {
                    when {
                        // The second map lookup returns the same value that was just checked for
                        // null.
                        publicationsById[issueId] != null -> IssueLookupResult.Found(issueId, publicationsById[issueId]!!)
                        else -> IssueLookupResult.NotFound(issueId)
                    }
                }
            }

            val notFoundErrors = mutableListOf<IssueFetchResult.NotFound>()
            val notPurchasedErrors = mutableListOf<IssueFetchResult.PaymentRequired>()
            val unknownErrors = mutableListOf<IssueFetchResult.UnknownError>()
            val successResults = mutableListOf<IssueFetchResult.Success>()
            val issuesToFetch = mutableListOf<CatalogIssue>()
            val previewsToFetch = mutableListOf<CatalogPublication>()

            lookupResults.forEach { result ->
                val issueId = result.issueId
                when (result) {
                    is IssueLookupResult.Found -> {
                        val issue = result.issue
                        // Order matters. An unavailable issue reports NOT_FOUND even if it is
                        // purchased, and the purchase check comes before the type checks, so only
                        // purchased issues reach issuesToFetch.
                        when {
                            issue is CatalogIssue && issue.isUnavailable() ->
                                notFoundErrors.add(
                                    IssueFetchResult.NotFound(issueId)
                                )

                            issue is CatalogIssue && issue.isPurchased().not() ->
                                notPurchasedErrors.add(
                                    IssueFetchResult.PaymentRequired(issueId)
                                )

                            issue is CatalogPublication -> previewsToFetch.add(issue)
                            issue is CatalogIssue -> issuesToFetch.add(issue)
                            else -> unknownErrors.add(IssueFetchResult.UnknownError(issueId))
                        }
                    }

                    is IssueLookupResult.NotFound -> {
                        notFoundErrors.add(IssueFetchResult.NotFound(issueId))
                    }
                }
            }

            // Successes are keyed by the id of each returned issue. An id that the fetch calls do
            // not return therefore lands in no list and gets no entry in the final map.
            catalogRepository.fetchIssues(issuesToFetch).let { fetchedIssues ->
                successResults.addAll(fetchedIssues.map {
                    IssueFetchResult.Success(it.id, it)
                })
            }

            catalogRepository.fetchPreviewIssues(previewsToFetch).let { fetchedPreviews ->
                successResults.addAll(fetchedPreviews.map {
                    // Preview successes are keyed by the preview's own id, the id that was
                    // requested.
                    IssueFetchResult.Success(it.id, it)
                })
            }

            // All fetched issues and previews are handed to issueContentManager in a single call.
            issueContentManager.startDownloads(successResults.map { it.issue })

            val startDownloadResults = successResults.map { StartDownloadResult.DownloadStarted(it.issueId) }
            // Example: ids ["A","B","X"], with A purchased, B not purchased and X unknown. The
            // resulting statuses are A: started, B: PAYMENT_REQUIRED, X: NOT_FOUND.
            val results = startDownloadResults +
                    notFoundErrors.map { StartDownloadResult.Error(it.issueId, StartDownloadError.NOT_FOUND) } +
                    notPurchasedErrors.map { StartDownloadResult.Error(it.issueId, StartDownloadError.PAYMENT_REQUIRED) } +
                    unknownErrors.map { StartDownloadResult.Error(it.issueId, StartDownloadError.UNKNOWN) }

            // Launched separately and not awaited, so the status map is returned without waiting
            // for the cleanup-dialog check. The dialog itself is shown on Dispatchers.Main.
            scope.launch {
                val shouldShowDialog = this@CatalogJavaScriptInterface.issueCleanupManager.shouldShowCleanupDialog().await()
                if (shouldShowDialog) {
                    withContext(Dispatchers.Main) {
                        this@CatalogJavaScriptInterface.kioskContext.showDialog(this@CatalogJavaScriptInterface.issueCleanupManager.createCleanupDialog())
                    }
                }
            }

            // associate keeps the last entry for a key, so an id requested twice yields a single
            // status.
            StartDownloadsResult(
                results.associate {
                    it.issueId to when (it) {
                        is StartDownloadResult.DownloadStarted -> StatusEntry(true)
                        is StartDownloadResult.Error -> StatusEntry(false, it.errorCode)
                    }
                }
            )
        }
    }

    /**
     * A full issue is looked up first, then a preview with the same id. If neither exists, the
     * empty result leaves flatMapCompletable nothing to pause, and the chain completes without an
     * error.
     */
    @JavascriptInterface
    fun pauseDownload(callbackId: String, params: String?) {
        val idParam = try {
            JsonUtils.gson.fromJson(params, IssueIdParams::class.java)
        } catch (e: JsonSyntaxException) {
            JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
            null
        }
        // Unlike startDownload, the error payload here is built from an IllegalArgumentException
        // by JsonUtils.toErrorPayload rather than from an explicit error code.
        if (idParam == null) {
            webView.post {
                val error = JsonUtils.toErrorPayload(IllegalArgumentException("No valid params provided"))
                sendError(callbackId, JsonUtils.gson.toJson(error))
            }
            return
        }
        val issueId = idParam.issueId
        if (issueId.isNullOrBlank()) {
            webView.post {
                val error = JsonUtils.toErrorPayload(IllegalArgumentException("No issueId provided"))
                sendError(callbackId, JsonUtils.gson.toJson(error))
            }
            return
        }

        val issue = catalogRepository.localIssueById(issueId).cast(Issue::class.java)
            .switchIfEmpty(catalogRepository.localPreviewIssueById(issueId).cast(Issue::class.java))
        pendingJobs[callbackId] = issue
            .flatMapCompletable { issueContentManager.pauseDownload(it) }
            .observeOn(uiScheduler)
            .subscribeOnce(callbackId)
    }

    /**
     * Reads its id list through StartDownloadsParams and needs no connectivity. Ids are paused one
     * after another.
     */
    @JavascriptInterface
    fun pauseDownloads(callbackId: String, params: String?) {
        launchForResult(scope, callbackId) {
            val downloadsParams = try {
                JsonUtils.gson.fromJson(params, StartDownloadsParams::class.java)
            } catch (e: JsonSyntaxException) {
                JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
                null
            } ?: throw JavascriptApiException("ILLEGAL_ARGUMENTS", "No valid params provided")
            val issueIds = downloadsParams.issueIds

            if (issueIds.isNullOrEmpty()) {
                throw JavascriptApiException("ILLEGAL_ARGUMENTS", "No valid issueIds provided")
            }

            val results = issueIds.map { issueId ->
                val issue = withContext(Dispatchers.Default) {
                    catalogRepository.localIssueById(issueId).cast(Issue::class.java)
                        .switchIfEmpty(catalogRepository.localPreviewIssueById(issueId).cast(Issue::class.java))
                        .awaitSingleOrNull()
                }
                // A missing id or a failed pause becomes a per-id Error, so one bad id does not
                // abort the others.
                if (issue == null) {
                    PauseDownloadResult.Error(issueId, PauseDownloadError.NOT_FOUND)
                } else {
                    try {
                        issueContentManager.pauseDownload(issue).await()
                        PauseDownloadResult.DownloadPaused(issueId)
                    } catch (e: Throwable) {
                        PauseDownloadResult.Error(issueId, PauseDownloadError.UNKNOWN, e)
                    }
                }
            }
            // The result maps each id to its PauseDownloadResult; a repeated id keeps its last
            // result.
            results.associateBy { it.issueId }
        }
    }

    /**
     * Takes no callback id. The subscription lives in pendingJobs under a key built from issue id
     * and version until removeIssueStateListener disposes it. Null or malformed params return
     * silently.
     */
    @JavascriptInterface
    fun addIssueStateListener(
        params: String
    ) {
        val issueStateParams = try {
            JsonUtils.gson.fromJson(params, IssueStateParams::class.java)
        } catch (e: JsonSyntaxException) {
            JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
            null
        } ?: return
        val kioskId = issueStateParams.kioskId
        val issueId = issueStateParams.issueId
        val version = issueStateParams.version
        // Example: issueId "A" with version 3 gives the key "issueState_A_3". kioskId is not part
        // of the key, so the same issue and version under two kiosk ids would collide.
        val key = "issueState_${issueId}_$version"

        // A second registration for the same key throws IllegalStateException out of this bridge
        // call instead of replacing the existing listener.
        check(!pendingJobs.containsKey(key)) {
            "Cannot add listener for same issueId and version"
        }

        // skip(1) drops the first emitted state, so only later changes are forwarded. debounce
        // then passes a state on only after no newer one has arrived for one second, which
        // collapses rapid bursts into their last value.
        pendingJobs[key] = issueContentManager.observeIssueState(IssueIds.of(kioskId, issueId), version)
            .skip(1)
            .debounce(1000, TimeUnit.MILLISECONDS)
            .map { it.toGraphqlIssueState(issueId) }
            .observeOn(uiScheduler)
            .subscribeListener(key)
    }

    @JavascriptInterface
    fun removeIssueStateListener(
        params: String
    ) {
        val issueStateParams = try {
            JsonUtils.gson.fromJson(params, IssueStateParams::class.java)
        } catch (e: JsonSyntaxException) {
            JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
            null
        } ?: return
        // Must rebuild exactly the key that addIssueStateListener used. Removing a key that is not
        // registered does nothing.
        val key = "issueState_${issueStateParams.issueId}_${issueStateParams.version}"
        pendingJobs.remove(key)?.dispose()
    }

    @JavascriptInterface
    fun addInvalidationListener() {
        // Disposing any existing subscription first keeps at most one invalidation subscription
        // alive.
        removeInvalidationListener()
        // Each of the four sources is reduced to a Unit pulse and merged. By Rx merge rules, an
        // error from any one source ends the whole merged stream.
        pendingJobs["invalidation"] = Observable.merge(
            entitlementManager.loginStateChanges()
                .scan(LoginState.LOGGED_OUT to LoginState.LOGGED_OUT) { (_, previous), current -> previous to current }
                .filter { (previous, current) -> previous != current }
                .doOnNext { logger.debug { "Login state changed: $it" } }
                .map { Unit },
            Observable.create<Unit> { emitter ->
                val listener = object : PurchasesManager.PurchasesListener {
                    override fun onPurchasesRestored() = emitter.onNext(Unit)

                    override fun onPurchaseFinished(productId: String) = emitter.onNext(Unit)

                    // Failed purchases do not invalidate anything, so this callback emits nothing.
                    override fun onPurchaseFailed(productId: String, reason: FailureReason) = Unit
                }
                kioskPurchasesManager.addListener(listener)
                // Disposing the merged subscription unregisters the purchases listener, so it does
                // not outlive the stream.
                emitter.setCancellable {
                    kioskPurchasesManager.removeListener(listener)
                }
            }.doOnNext { logger.debug { "Purchases changed" } },
            subscriptionCodesManager.subscriptionCodeChanges()
                .doOnNext { logger.debug { "Subscription codes changed" } }
                .map { Unit },
            accountService.accountChanges().asObservable()
                .doOnNext { logger.debug { "Account changed" } }
                .map { Unit }
        )
            .observeOn(uiScheduler)
            .doOnError { logger.warn { "Error: $it" } }
            .subscribeListener("catalog.invalidation")
    }

    @JavascriptInterface
    fun removeInvalidationListener() {
        // Stored under "invalidation", the same key that addInvalidationListener uses.
        pendingJobs.remove("invalidation")?.dispose()
    }

    /**
     * Reports the install state for each requested issue and version without fetching anything.
     * Issues with no local content are reported as NOT_INSTALLED.
     */
    @JavascriptInterface
    fun getIssueStates(
        callbackId: String,
        params: String?
    ) {
        launchForResult(scope, callbackId) {
            val issueStatesParams = try {
                JsonUtils.gson.fromJson(params, IssueStatesParams::class.java)
            } catch (e: JsonSyntaxException) {
                JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
                null
            } ?: throw JavascriptApiException("ILLEGAL_ARGUMENTS", "No valid params provided")
            val issues = issueStatesParams.issues

            if (issues.isNullOrEmpty()) {
                throw JavascriptApiException("ILLEGAL_ARGUMENTS", "No valid issues provided")
            }

            val localContentIds = issueContentManager.getLocalContentIds()
            // local content ids keyed by the issue id they belong to
            val ids = localContentIds.associateBy { IssueIdParser.parse(it) }
            issues.associate {
                val issueId = it.issueId
                val contentId = ids[it.issueId]
                val issueState = if (contentId != null) {
                    issueContentManager.loadIssueState(contentId, it.version)
                } else {
                    IssueState(IssueInstallState.NOT_INSTALLED)
                }
                issueId to issueState.toGraphqlIssueState(it.issueId)
            }
        }
    }

    /**
     * The lookup order is issue first, then preview, as in pauseDownload. Here, though, an empty
     * lookup is turned into an error instead of a silent completion.
     */
    @JavascriptInterface
    fun deleteIssue(callbackId: String, params: String?) {
        val idParam = try {
            JsonUtils.gson.fromJson(params, IssueIdParams::class.java)
        } catch (e: JsonSyntaxException) {
            JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
            null
        }
        if (idParam == null) {
            webView.post {
                val error = JsonUtils.toErrorPayload(IllegalArgumentException("No valid params provided"))
                sendError(callbackId, JsonUtils.gson.toJson(error))
            }
            return
        }
        val issueId = idParam.issueId
        if (issueId.isNullOrBlank()) {
            webView.post {
                val error = JsonUtils.toErrorPayload(IllegalArgumentException("No issueId provided"))
                sendError(callbackId, JsonUtils.gson.toJson(error))
            }
            return
        }

        val issue = catalogRepository.localIssueById(issueId).cast(Issue::class.java)
            .switchIfEmpty(catalogRepository.localPreviewIssueById(issueId).cast(Issue::class.java))
        // toSingle fails on an empty lookup, and onErrorResumeNext turns that error, and any other
        // lookup error, into NOT_FOUND.
        pendingJobs[callbackId] = issue.toSingle()
            .onErrorResumeNext { _: Throwable -> Single.error<Issue>(JavascriptApiException("NOT_FOUND", "Issue not found")) }
            .flatMapCompletable {
                // andThen runs the local record removal only after the kiosk deletion completes.
                // If the kiosk deletion fails, the record stays in place.
                kioskManager.deleteIssue(it)
                    .andThen(catalogRepository.deleteLocalIssue(it.id))
            }
            .observeOn(uiScheduler)
            .subscribeOnce(callbackId)
    }

    /**
     * Deletes issues sequentially and reads its id list through StartDownloadsParams. Ids that
     * match neither an issue nor a preview are skipped and get no entry in the result map, unlike
     * pauseDownloads, which reports NOT_FOUND for them.
     */
    @JavascriptInterface
    fun deleteIssues(
        callbackId: String, params: String?
    ) {
        launchForResult(scope, callbackId) {
            val deleteIssuesParams = try {
                JsonUtils.gson.fromJson(params, StartDownloadsParams::class.java)
            } catch (e: JsonSyntaxException) {
                JsonUtils.parseErrorHandler.handle(JavascriptErrorEvent(params, e))
                null
            } ?: throw JavascriptApiException("ILLEGAL_ARGUMENTS", "No valid params provided")
            val issueIds = deleteIssuesParams.issueIds

            if (issueIds.isNullOrEmpty()) {
                throw JavascriptApiException("ILLEGAL_ARGUMENTS", "No valid issueIds provided")
            }

            issueIds.mapNotNull { id ->
                val issue = withContext(Dispatchers.Default) {
                    catalogRepository.localIssueById(id).cast(Issue::class.java)
                        .switchIfEmpty(catalogRepository.localPreviewIssueById(id).cast(Issue::class.java))
                        .awaitSingleOrNull()
                } ?: return@mapNotNull null
                try {
                    kioskManager.deleteIssue(issue)
                        .andThen(catalogRepository.deleteLocalIssue(issue.id))
                        .await()
                    // Results are keyed by the found issue's id; a failure is captured per id
                    // instead of aborting the batch.
                    DeleteIssueResult.Deleted(issue.id)
                } catch (e: Throwable) {
                    DeleteIssueResult.Error(issue.id, DeleteIssueError.UNKNOWN, e)
                }
            }.associateBy { it.issueId }
        }
    }

    /**
     * Full issues report the state of their contentId, while publications below report the state
     * of their previewContentId. A preview's install state is therefore tracked separately from
     * the full issue's.
     */
    private fun CatalogIssue.graphqlIssueState() =
        issueContentManager.getIssueState(contentId(), version).toGraphqlIssueState(id)

    private fun CatalogPublication.graphqlIssueState() =
        issueContentManager.getIssueState(previewContentId(), version).toGraphqlIssueState(id)

    /**
     * Outcome of the first lookup stage in startDownloads, before purchase and availability are
     * checked.
     */
    sealed class IssueLookupResult {
        abstract val issueId: String

        data class Found(override val issueId: String, val issue: Issue) : IssueLookupResult()

        data class NotFound(override val issueId: String) : IssueLookupResult()
    }

    /**
     * Outcomes of the classification and fetch stage in startDownloads; they are later mapped to
     * StartDownloadResult entries.
     */
    sealed class IssueFetchResult {
        data class Success(val issueId: String, val issue: Issue) : IssueFetchResult()

        data class PaymentRequired(val issueId: String) : IssueFetchResult()

        data class UnknownError(val issueId: String, private val cause: Throwable? = null) : IssueFetchResult()

        data class NotFound(val issueId: String) : IssueFetchResult()
    }

    sealed class StartDownloadResult {
        abstract val issueId: String

        data class Error(
            override val issueId: String,
            val errorCode: StartDownloadError,
            private val cause: Throwable? = null
        ) : StartDownloadResult()

        data class DownloadStarted(override val issueId: String) : StartDownloadResult()
    }

    sealed class PauseDownloadResult {
        abstract val issueId: String

        data class Error(
            override val issueId: String,
            val errorCode: PauseDownloadError,
            @Transient private val cause: Throwable? = null
        ) : PauseDownloadResult()

        data class DownloadPaused(override val issueId: String) : PauseDownloadResult()
    }

    sealed class DeleteIssueResult {
        abstract val issueId: String

        data class Error(
            override val issueId: String,
            val errorCode: DeleteIssueError,
            @Transient private val cause: Throwable? = null
        ) : DeleteIssueResult()

        data class Deleted(override val issueId: String) : DeleteIssueResult()
    }

    /**
     * Provides the logger used throughout the class.
     */
    companion object : KLogging()
}
