/*
 * Runs a small state machine, Idle, then Loading, then Loaded, and starts loading as soon as it is
 * built. The issue ids from the open params are looked up one by one through the issue service.
 * The found issues, or an empty list on error, are published together with the id of the issue to
 * show first.
 */
package com.raltalor.purple.android.presenter.storytelling

import androidx.lifecycle.ViewModel
import com.raltalor.purple.android.content.DownloadableIssueService
import com.raltalor.purple.android.kiosk.ContentOpenHandler
import com.raltalor.purple.android.kiosk.purple.model.Issue
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import mu.KLogging

/**
 * Loads the issues to present from the local catalog, in the order asked for, and says which to show first.
 */
class IssuesViewModel(
    private val openParams: ContentOpenHandler.OpenParams?,
    private val issueService: DownloadableIssueService
) : ViewModel() {

    /**
     * A BehaviorSubject replays the latest state to each new subscriber, so an observer that
     * subscribes after loading still receives Loaded.
     */
    private val state = BehaviorSubject.createDefault<ViewState>(ViewState.Idle)

    private val disposables = CompositeDisposable()

    /**
     * hide() stops callers from pushing states into the subject.
     */
    val viewState: Observable<ViewState> = state.hide()

    init {
        load()
    }

    private fun load() {
        state.onNext(ViewState.Loading)
        // concatMapMaybe keeps the requested order and drops ids the service finds nothing for:
        // ids a, b, c with b missing give Loaded([A, C], target). Without open params the list is
        // empty. Subscription runs on the io scheduler, and any failure still ends in Loaded with
        // no issues and no current id, so the state never stays at Loading.
        disposables += Observable.fromIterable(openParams?.issueIds.orEmpty())
            .concatMapMaybe { issueService.findIssue(it) }
            .toList()
            .subscribeOn(Schedulers.io())
            .subscribeBy(
                onError = {
                    logger.error(it) { "Error loading issues ${openParams?.issueIds}" }
                    state.onNext(ViewState.Loaded(emptyList(), null))
                },
                onSuccess = { state.onNext(ViewState.Loaded(it, openParams?.target?.issueId)) }
            )
    }

    override fun onCleared() {
        // Disposes the load if it is still running when the model is cleared.
        disposables.clear()
    }

    sealed class ViewState {
        object Idle : ViewState()

        object Loading : ViewState()

        data class Loaded(val issues: List<Issue>, val currentIssueId: String?) : ViewState()
    }

    companion object : KLogging()
}
