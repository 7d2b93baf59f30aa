/*
 * Routes kiosk action URLs to the matching kiosk behaviour: opening the home, menu, search or
 * store pages, purchases, login and OAuth login, issues by id, alias or external id, and web
 * resources. handleActionUrl tests the URL against the patterns in a fixed order, and the first
 * branch that matches decides the result. Issue lookups try local data first and fall back to
 * remote data on an IO thread. The results are delivered on the main thread, where the issue's
 * access is checked before it is opened. Each lookup shows a progress dialog keyed by a random id,
 * and its Disposable is kept in progressDisposables so that cancelling that dialog through
 * onDialogFragmentDismiss aborts the lookup. register must be called before the ActionUrlManager
 * routes any URL here.
 */
package com.raltalor.purple.android.kiosk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.raltalor.purple.android.UrlHandlingActivity
import com.raltalor.purple.android.actionurls.ActionUrl
import com.raltalor.purple.android.actionurls.ActionUrlHandler
import com.raltalor.purple.android.actionurls.ActionUrlManager
import com.raltalor.purple.android.actionurls.toActionUri
import com.raltalor.purple.android.catalog.db.catalog.CatalogIssue
import com.raltalor.purple.android.channels.isChannel
import com.raltalor.purple.android.commons.network.LocaleUtils
import com.raltalor.purple.android.commons.view.ProgressDialogFragment
import com.raltalor.purple.android.content.ContentAccessChecker
import com.raltalor.purple.android.content.DownloadableIssueService
import com.raltalor.purple.android.createScrollAnchor
import com.raltalor.purple.android.entitlement.LoginMode
import com.raltalor.purple.android.kiosk.config.KioskConfigurationManager
import com.raltalor.purple.android.kiosk.purchases.PurchasesManager
import com.raltalor.purple.android.kiosk.purple.model.Issue
import com.raltalor.purple.android.kiosk.purple.model.PurchasableIssue
import com.raltalor.purple.android.kiosk.tracking.events.CatalogEntryOpenedEvent
import com.raltalor.purple.android.kiosk.tracking.events.IssueNotFoundEvent
import com.raltalor.purple.android.kiosk.tracking.events.IssueOpenedEvent
import com.raltalor.purple.android.parseWebActionUrl
import com.raltalor.purple.android.resources.R
import com.raltalor.purple.android.ui.KioskFragmentFactory
import com.raltalor.purple.android.ui.web.DisplayMode
import com.raltalor.purple.android.ui.web.InAppBrowserActivity
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.android.util.DialogDismissListener
import com.raltalor.purple.android.util.actionurls.ActionUrlPatterns
import com.raltalor.purple.android.util.ui.FragmentUtils
import com.raltalor.purple.android.util.ui.IntentLauncher
import com.raltalor.purple.android.util.ui.Progress
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mu.KLogging
import java.util.LinkedHashMap
import java.util.UUID
import java.util.regex.Pattern

/**
 * Action URL Handler for the kiosk application.
 *
 *
 * Registers itself at the [ActionUrlManager] via [register].
 */
class PurpleKioskActionUrlHandler(
    private val kioskConfigurationManager: KioskConfigurationManager,
    private val kioskContext: KioskContext,
    private val purpleActivityTracker: PurpleActivityTracker,
    private val actionUrlManager: ActionUrlManager,
    private val kioskFragmentFactory: KioskFragmentFactory,
    private val purchasesManager: PurchasesManager,
    private val purpleManagerRequestUrlBuilder: LocaleUtils,
    private val trackingService: TrackingService,
    private val contentAccessChecker: ContentAccessChecker,
    private val downloadableIssueService: DownloadableIssueService
) : ActionUrlHandler, DialogDismissListener {

    /**
     * Maps a lookup's UUID progress id to its running subscription. An entry is added right after
     * subscribing and removed either in doFinally or when the matching progress dialog is
     * cancelled.
     */
    private val progressDisposables: MutableMap<String, Disposable> = LinkedHashMap()

    /**
     * The fragment manager is taken from the current activity only when that activity is a
     * FragmentActivity. Otherwise it is null, ProgressDialogToggle ignores every visibility
     * change, and no dialog appears. The Progress gets a 400 ms show delay and no hide delay.
     */
    private fun createProgressDialog(progressId: String): Progress {
        val fragmentManager = activity?.let { (it as? FragmentActivity)?.supportFragmentManager }
        return Progress(
            showDelayInMillis = 400L,
            hideDelayInMillis = 0L,
            visibleChanged = ProgressDialogToggle(fragmentManager, progressId)
        )
    }

    /**
     * Reads the tracker on every access, so two reads can return different activities. Callers
     * that need one consistent instance copy it into a local first.
     */
    private val activity: Activity?
        get() = purpleActivityTracker.currentActivity

    /**
     * An issue counts as protected only when it is a PurchasableIssue with isPaid set. For
     * example, an unpaid PurchasableIssue or a plain Issue skips the purchase check entirely. A
     * protected issue without access goes to onAccessDenied and returns false without opening.
     */
    private fun openIssue(issue: Issue, actionUrlUri: Uri?): Boolean {
        val isProtected = issue is PurchasableIssue && issue.isPaid
        val hasAccess = !isProtected || (issue is PurchasableIssue && purchasesManager.isIssueAccessible(issue))

        if (isProtected && !hasAccess) {
            contentAccessChecker.onAccessDenied(issue.id)
            return false
        }

        // Channels and regular issues need different extras bundles for kioskContext.openContent.
        val openArguments = if (isChannel(issue)) {
            KioskUtils.createChannelContentExtrasBundle(issue)
        } else {
            KioskUtils.createContentExtrasBundle(issue)
        }

        // A scroll anchor is derived only when a URI was passed. With a null URI the content opens
        // at its default position.
        val scrollAnchor = actionUrlUri?.let { createScrollAnchor(it) }
        val openParams = ContentOpenHandler.OpenParams(listOf(issue.id), ContentOpenHandler.OpenTarget(issue.id, scrollAnchor))
        // runBlocking suspends nothing here and instead blocks the calling thread until
        // openContent finishes. The lookup callbacks call this on the main thread.
        val success = runBlocking {
            kioskContext.openContent(openParams, openArguments)
        }
        // Tracking happens only after a successful open. CatalogIssue instances report their
        // catalog entry, and every other issue reports itself.
        if (success) {
            when (issue) {
                is CatalogIssue -> {
                    trackingService.trackAction(CatalogEntryOpenedEvent(issue.catalogEntry))
                }
                else -> {
                    // track issue as default behaviour
                    trackingService.trackAction(IssueOpenedEvent(issue))
                }
            }
            return true
        }

        return false
    }

    /**
     * The local alias lookup runs first, and switchIfEmpty queries the remote service only when
     * the local source completes without an item. The progress dialog is requested before
     * subscribing, so it covers both lookups.
     */
    private fun openIssueByAlias(alias: String, actionUrlUri: Uri?) {
        val progressId = UUID.randomUUID().toString()
        val progress = createProgressDialog(progressId)
        progress.setVisible(true)

        val localIssueObservable = downloadableIssueService.localIssueByAlias(alias)
        val remoteIssueObservable = downloadableIssueService.issueByAlias(alias)
        val issueObservable = localIssueObservable.switchIfEmpty(remoteIssueObservable)
        // An issue that fails isIssueSupported is treated like a missing one: filter leaves the result
        // empty, so the not-found branch in onComplete runs, not onSuccess.
        val subscription = issueObservable
            .filter { issue: Issue -> purchasesManager.isIssueSupported(issue) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { progressDisposables.remove(progressId) }
            .subscribeBy(
                onError = AliasOpenErrorHandler(alias, progress),
                onComplete = {
                    logger.warn { "Issue with alias '$alias' could not be found for opening." }
                    progress.setVisible(false)
                    showErrorDialog()
                },
                onSuccess = { issue: Issue ->
                    progress.setVisible(false)
                    openIssue(issue, actionUrlUri)
                }
            )

        // The subscription is stored so that a cancelled progress dialog can find and dispose it
        // by progressId.
        progressDisposables[progressId] = subscription
    }

    /**
     * Follows the same local-then-remote lookup as openIssueByAlias. When nothing is found, the
     * action URL's fallback_url query parameter decides what happens instead of the error dialog.
     */
    private fun openIssueByExternalId(externalId: String, actionUrlUri: Uri?) {
        val progressId = UUID.randomUUID().toString()
        val progress = createProgressDialog(progressId)
        progress.setVisible(true)

        val localIssueObservable = downloadableIssueService.localIssueByExternalId(externalId)
        val remoteIssueObservable = downloadableIssueService.issueByExternalId(externalId)
        val issueObservable = localIssueObservable.switchIfEmpty(remoteIssueObservable)
        val subscription: Disposable = issueObservable
            .filter { issue: Issue -> purchasesManager.isIssueSupported(issue) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { progressDisposables.remove(progressId) }
            .subscribeBy(
                onError = ExternalIdOpenErrorHandler(externalId, progress),
                onComplete = {
                    logger.warn { "Issue with external id '$externalId' could not be found for opening." }
                    progress.setVisible(false)
                    val fallbackUrl = actionUrlUri?.getQueryParameter("fallback_url")
                    if (!fallbackUrl.isNullOrBlank()) {
                        // The activity is captured once so the null check and the launch below use
                        // the same instance.
                        val activity = activity
                        // When target is "_blank", the fallback opens externally with
                        // FLAG_ACTIVITY_NEW_TASK. Otherwise it opens only when the current
                        // activity is a UrlHandlingActivity, and in any other case nothing is
                        // shown.
                        if ("_blank" == actionUrlUri?.getQueryParameter("target")) {
                            if (activity != null) {
                                IntentLauncher.launchUrl(activity, fallbackUrl, Intent.FLAG_ACTIVITY_NEW_TASK)
                            } else {
                                logger.warn(ExternalUrlNoActivityMessage(fallbackUrl))
                            }
                        } else if (activity is UrlHandlingActivity) {
                            activity.openUrl(fallbackUrl)
                        }
                    } else {
                        // A missing or blank fallback_url, for example "fallback_url=" or
                        // "fallback_url=%20", leads to the not-found dialog.
                        showErrorDialog()
                    }
                },
                onSuccess = { issue: Issue ->
                    progress.setVisible(false)
                    openIssue(issue, actionUrlUri)
                }
            )

        progressDisposables[progressId] = subscription
    }

    /**
     * Local lookup errors are logged and turned into an empty list, so a local failure falls
     * through to the remote lookup instead of reaching IdOpenErrorHandler.
     */
    private fun openIssueById(issueId: String, actionUrlUri: Uri?) {
        val progressId = UUID.randomUUID().toString()
        val progress = createProgressDialog(progressId)
        progress.setVisible(true)

        val localIssueObservable = downloadableIssueService.localIssuesByIds(listOf(issueId))
        val remoteIssueObservable = downloadableIssueService.issueById(issueId)
        // Traced cases: local [] → flattenAsFlowable emits nothing → firstElement is empty →
        // remote issueById is used. Local [a, b] → firstElement yields a, and the remote lookup
        // never runs.
        val issueObservable = localIssueObservable
            .doOnError(RemoteIssueErrorLogger)
            .onErrorReturnItem(emptyList())
            .flattenAsFlowable(IssueListMapper)
            .firstElement()
            .switchIfEmpty(remoteIssueObservable)
        // The supported-issue filter runs on the found issue. A rejected issue completes empty, so
        // it ends in the not-found branch, which tracks IssueNotFoundEvent.
        val subscription: Disposable = issueObservable
            .filter { issue: Issue -> purchasesManager.isIssueSupported(issue) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { progressDisposables.remove(progressId) }
            .subscribeBy(
                onError = IdOpenErrorHandler(issueId, progress),
                onComplete = {
                    logger.warn { "Issue with id '$issueId' could not be found for opening." }
                    progress.setVisible(false)
                    trackAction(issueId)
                    showErrorDialog()
                },
                onSuccess = { issue: Issue ->
                    progress.setVisible(false)
                    openIssue(issue, actionUrlUri)
                }
            )

        progressDisposables[progressId] = subscription
    }

    /**
     * The dialog is skipped silently when no activity is tracked. The null listener on the
     * negative button means it only closes the dialog.
     */
    private fun showErrorDialog() {
        activity?.let {
            AlertDialog.Builder(it, R.style.PurpleAlertDialog)
                .setTitle(R.string.issue_not_found)
                .setNegativeButton(R.string.close, null)
                .show()
        }
    }

    /**
     * The issue id is passed as the path of IssueNotFoundEvent.
     */
    private fun trackAction(path: String) {
        trackingService.trackAction(IssueNotFoundEvent(path))
    }

    /**
     * The error handlers for the three lookups only log and hide the progress; no dialog is shown
     * to the user. doFinally still removes the lookup's progressDisposables entry afterwards.
     */
    private class AliasOpenErrorHandler(
        private val issueAlias: String,
        private val progress: Progress
    ) : Function1<Throwable, Unit> {
        override operator fun invoke(it: Throwable) {
            logger.error(it) { "Could not open issue by alias '$issueAlias'" }
            progress.setVisible(false)
        }
    }

    private class ExternalIdOpenErrorHandler(
        private val externalId: String,
        private val progress: Progress
    ) : Function1<Throwable, Unit> {
        override operator fun invoke(it: Throwable) {
            logger.error(it) { "Could not open issue by external '$externalId'" }
            progress.setVisible(false)
        }
    }

    private class IdOpenErrorHandler(private val issueId: String, private val progress: Progress) :
        Function1<Throwable, Unit> {
        override operator fun invoke(it: Throwable) {
            logger.error(it) { "Could not open issue by id '$issueId'" }
            progress.setVisible(false)
        }
    }

    /**
     * Only a ProgressDialogFragment closed with RESULT_CANCELED aborts a lookup. Its progressId
     * selects the subscription to dispose, and doFinally's later remove then finds no entry.
     */
    override fun onDialogFragmentDismiss(dialogFragment: DialogFragment?, resultCode: Int) {
        logger.debug { "onDialogFragmentDismiss[fragment=$dialogFragment, resultCode=$resultCode]" }
        // a cancelled progress dialog aborts the pending issue lookup
        if (dialogFragment is ProgressDialogFragment && resultCode == Activity.RESULT_CANCELED) {
            progressDisposables.remove(dialogFragment.progressId)?.dispose()
        }
    }

    /**
     * Seven patterns are always listed. Start-login is added only when entitlement is enabled, and
     * OAuth login only when entitlement and OAuth are both enabled.
     */
    override fun getSupportedActionUrls(): List<Pattern> {
        val patterns = mutableListOf(
            ActionUrlPatterns.PATTERN_OPEN_HOME,
            ActionUrlPatterns.PATTERN_OPEN_STORE,
            ActionUrlPatterns.PATTERN_PURCHASE,
            ActionUrlPatterns.PATTERN_OPEN_ISSUE_BY_EXTERNAL_ID,
            ActionUrlPatterns.PATTERN_OPEN_ISSUE,
            ActionUrlPatterns.PATTERN_OPEN_ISSUE_AND_POSITION,
            ActionUrlPatterns.PATTERN_OPEN_RESOURCE,
        )
        if (kioskConfigurationManager.isEntitlementEnabled) {
            patterns.add(ActionUrlPatterns.PATTERN_START_LOGIN)
            if (kioskConfigurationManager.isOAuthEnabled) {
                patterns.add(ActionUrlPatterns.PATTERN_START_OAUTH_LOGIN)
            }
        }
        return patterns
    }

    /**
     * The branches run in order and the first match returns, so moving a block changes which
     * handler wins when patterns overlap. A URL that matches nothing returns false.
     */
    override fun handleActionUrl(actionUrl: ActionUrl): Boolean {
        val actionUrlUri = actionUrl.actionUri
        val actionUrlString = actionUrlUri.toString()

        // These matchers are only created here; each one is evaluated by matches() in its own
        // branch below.
        val goToMagazineShelfMatcher = ActionUrlPatterns.PATTERN_OPEN_HOME.matcher(actionUrlString)
        val purchaseMatcher = ActionUrlPatterns.PATTERN_PURCHASE.matcher(actionUrlString)
        val openIssueByExternalIdMatcher = ActionUrlPatterns.PATTERN_OPEN_ISSUE_BY_EXTERNAL_ID.matcher(actionUrlString)
        val openIssueMatcher = ActionUrlPatterns.PATTERN_OPEN_ISSUE.matcher(actionUrlString)
        val openIssueAndPositionMatcher = ActionUrlPatterns.PATTERN_OPEN_ISSUE_AND_POSITION.matcher(actionUrlString)

        // Menu, search and store URLs are rewritten to the configured URL as an action URI. Each
        // copies the arguments, adds context=KIOSK, and returns whatever the manager's redispatch
        // returns.
        if (ActionUrlPatterns.PATTERN_OPEN_MENU.matcher(actionUrlString).matches()) {
            val modifiedActionUrl =
                Uri.parse(kioskConfigurationManager.menuUrl)
                    .toActionUri()
            val arguments = actionUrl.arguments.toMutableMap()
            arguments["context"] = "KIOSK"
            return actionUrlManager.handleActionUrl(
                modifiedActionUrl.toString(),
                arguments
            )
        }
        if (ActionUrlPatterns.PATTERN_OPEN_SEARCH.matcher(actionUrlString).matches()) {
            val modifiedActionUrl =
                Uri.parse(kioskConfigurationManager.searchUrl)
                    .toActionUri()
            val arguments = actionUrl.arguments.toMutableMap()
            arguments["context"] = "KIOSK"
            return actionUrlManager.handleActionUrl(
                modifiedActionUrl.toString(),
                arguments
            )
        }
        if (ActionUrlPatterns.PATTERN_OPEN_STORE.matcher(actionUrlString).matches()) {
            val modifiedActionUrl =
                Uri.parse(kioskConfigurationManager.storeUrl)
                    .toActionUri()
            val arguments = actionUrl.arguments.toMutableMap()
            arguments["context"] = "KIOSK"
            return actionUrlManager.handleActionUrl(
                modifiedActionUrl.toString(),
                arguments
            )
        }

        // The redirect is skipped when the URL already equals homeUrl, ignoring case, so the
        // manager is not handed the same home URL again. Such a URL then continues through the
        // remaining checks.
        if (goToMagazineShelfMatcher.matches()) {
            val homeUrl = kioskConfigurationManager.homeUrl
            if (!actionUrlString.equals(homeUrl, ignoreCase = true)) {
                return actionUrlManager.handleActionUrl(homeUrl)
            }
        }

        // A missing product group becomes "". The purchase runs in GlobalScope, so it is not
        // cancelled with the activity, and true is returned even when no activity was available.
        if (purchaseMatcher.matches()) {
            val productId = purchaseMatcher.group(1) ?: ""
            activity?.let { activity ->
                GlobalScope.launch {
                    purchasesManager.purchase(activity, productId)
                }
            } ?: run {
                logger.warn("No activity available for purchase: {}", productId)
            }
            return true
        }
        if (kioskConfigurationManager.isEntitlementEnabled) {
            if (ActionUrlPatterns.PATTERN_START_LOGIN.matcher(actionUrlString).matches()) {
                kioskContext.showFragment(kioskFragmentFactory.createLoginFragment(LoginMode.MANUAL_LOGIN))
                return true
            }

            val matcher = ActionUrlPatterns.PATTERN_START_OAUTH_LOGIN.matcher(actionUrlString)
            // A matching OAuth URL returns true even when OAuth is disabled, so it is consumed
            // without action. Enabled example: the purpleManagerUrl "…/entitlement/oauth/login"
            // gets the locale request parameters, plus successURL=x when success_url=x is present.
            if (matcher.matches()) {
                if (kioskConfigurationManager.isOAuthEnabled) {
                    val successUrl = actionUrlUri.getQueryParameter("success_url")
                    val builder = Uri.parse(kioskConfigurationManager.purpleManagerUrl)
                        .buildUpon()
                        .appendPath("entitlement")
                        .appendPath("oauth")
                        .appendPath("login")
                    purpleManagerRequestUrlBuilder.appendRequestParameters(builder)

                    if (!TextUtils.isEmpty(successUrl)) {
                        builder.appendQueryParameter("successURL", successUrl)
                    }

                    IntentLauncher.launchUrl(
                        activity,
                        builder.build().toString(),
                        Intent.FLAG_ACTIVITY_NEW_TASK,
                        Intent.FLAG_ACTIVITY_NO_HISTORY
                    )
                } else {
                    logger.warn("Ignoring oauth login request for app without oauth entitlement")
                }
                return true
            }
        }

        // The external id is percent-decoded before the lookup, so "a%20b" is looked up as "a b".
        if (openIssueByExternalIdMatcher.matches()) {
            val externalId = Uri.decode(openIssueByExternalIdMatcher.group(1))
            openIssueByExternalId(externalId, actionUrlUri)
            return true
        }
        // The issue-and-position pattern takes priority and always keeps the full URI for the
        // scroll anchor. A plain issue URL keeps the URI only when it has a non-empty fragment.
        if (openIssueMatcher.matches()) {
            val idOrAlias: String
            val scrollAnchorUri: Uri?
            if (openIssueAndPositionMatcher.matches()) {
                idOrAlias = openIssueAndPositionMatcher.group(1)
                scrollAnchorUri = actionUrlUri
            } else {
                idOrAlias = openIssueMatcher.group(1)
                scrollAnchorUri = if (TextUtils.isEmpty(actionUrlUri.fragment)) null else actionUrlUri
            }
            // The captured id-or-alias segment is tested against the alias pattern. A match has
            // its alias decoded and passed with scrollAnchorUri.
            val openIssueByAliasMatcher = ActionUrlPatterns.PATTERN_BY_ALIAS.matcher(idOrAlias)
            if (openIssueByAliasMatcher.matches()) {
                val alias = Uri.decode(openIssueByAliasMatcher.group(1))
                openIssueByAlias(alias, scrollAnchorUri)
                return true
            } else if (idOrAlias != "current") {
                openIssueById(idOrAlias, actionUrlUri)
                return true
            }
        }
        if (ActionUrlPatterns.PATTERN_OPEN_RESOURCE.matcher(actionUrlString).matches()) {
            val (urlString, type, displayMode, backLabel, closeLabel, closeOperation, backOperation) =
                parseWebActionUrl(actionUrl)

            val compatibilityUri = Uri.Builder()
                .scheme("resource")
                .authority("dynamic")
                .encodedPath(Uri.encode(urlString, "/"))
                .encodedQuery(actionUrlUri.encodedQuery)
                .encodedFragment(actionUrlUri.encodedFragment)
                .build()

            val compatibilityUrlString = compatibilityUri.toString()

            var isHandled = true
            // EMBEDDED shows a WebFragment that receives both the compatibility URL and the
            // original action URL. MODAL starts InAppBrowserActivity, and it reports false only
            // when no activity is tracked.
            when (displayMode) {
                DisplayMode.EMBEDDED -> {
                    val webFragment = WebFragment.newInstance(
                        compatibilityUrlString,
                        actionUrlUri.toString(),
                        type,
                        backLabel,
                        closeLabel,
                        backOperation,
                        closeOperation
                    )
                    kioskContext.showFragment(webFragment)
                }
                DisplayMode.MODAL -> {
                    val activity = purpleActivityTracker.currentActivity
                    if (activity == null) {
                        logger.warn("No activity available to open new activity")
                        isHandled = false
                    } else {
                        activity.startActivity(
                            InAppBrowserActivity.createIntent(
                                activity,
                                compatibilityUrlString,
                                type,
                                backLabel,
                                closeLabel,
                                backOperation,
                                closeOperation,
                                false
                            )
                        )
                    }
                }
            }
            return isHandled
        }
        return false
    }

    /**
     * Until this is called, the manager never routes URLs to this handler.
     */
    fun register() {
        actionUrlManager.addActionUrlHandler(this)
    }

    /**
     * This logger is shared by the companion and by all nested handler classes.
     */
    companion object : KLogging()

    /**
     * Identity mapping that lets flattenAsFlowable emit a List's issues one by one.
     */
    private object IssueListMapper : Function<List<Issue>, Iterable<Issue>> {
        override fun apply(issues: List<Issue>): Iterable<Issue> {
            return issues
        }
    }

    /**
     * Supplies the warning text lazily for the logger's lambda overload.
     */
    private class ExternalUrlNoActivityMessage(private val actionUrl: String) : Function0<Any> {
        override operator fun invoke(): Any {
            return "No activity available for open external url: '$actionUrl'"
        }
    }

    /**
     * Used on the local issue-by-id lookup, just before its error is replaced by an empty list.
     */
    private object RemoteIssueErrorLogger : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            logger.error(it) { "Error loading remote issue: ${it.message}" }
        }
    }

    /**
     * With a null fragment manager every call returns immediately. Showing creates the dialog with
     * this progressId. Hiding looks the dialog up by the shared TAG, not by progressId.
     */
    private class ProgressDialogToggle(
        private val fragmentManager: FragmentManager?,
        private val progressId: String
    ) : Function1<Boolean, Unit> {
        override operator fun invoke(visible: Boolean) {
            val fragmentManager = this.fragmentManager ?: return
            if (visible) {
                FragmentUtils.showDialogFragment(fragmentManager, ProgressDialogFragment.TAG) {
                    ProgressDialogFragment.newInstance(progressId, R.string.progress_title, R.string.progress_message)
                }
            } else {
                val fragment = fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG) as? ProgressDialogFragment
                fragment?.dismiss()
            }
        }
    }
}
