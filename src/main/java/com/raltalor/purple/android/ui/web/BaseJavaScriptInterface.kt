package com.raltalor.purple.android.ui.web

import android.webkit.WebView
import com.raltalor.purple.android.ui.web.JsonUtils.gson
import com.raltalor.purple.android.ui.web.JsonUtils.toErrorPayload
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.io.Closeable
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mu.KLogging

/**
 * Base class containing helper methods for implementing JavaScript interfaces.
 *
 * @param webView the WebView on which this interface is active
 */
abstract class BaseJavaScriptInterface(protected val webView: WebView) : Closeable {

    companion object : KLogging()

    /**
     * Disposes all pending requests and cancels the backing [supervisorJob].
     */
    open fun disposeAndCancel() {
        disposeAll()
        /**
         * Requests are disposed before the job is cancelled. Once cancelled, scope accepts no new
         * coroutines.
         */
        cancelJob()
    }

    protected fun <T> requireNotNull(value: T?, lazyMessage: () -> String): T {
        if (value == null) {
            // lazyMessage is only evaluated when the check fails.
            throw IllegalArgumentException(lazyMessage())
        }
        return value
    }

    protected fun requireNonBlankList(value: List<String>?, lazyMessage: () -> String): List<String> {
        // At least one entry must be non-blank, but blank entries stay in the returned list. For
        // example, ["", "a"] passes and is returned unchanged, while ["", " "] throws.
        if (value.isNullOrEmpty() || value.filter { it.isNotBlank() }.isEmpty()) {
            throw IllegalArgumentException(lazyMessage())
        }
        return value
    }

    protected fun requireNotBlank(value: String?, lazyMessage: () -> String): String {
        // Null, "" and whitespace-only strings such as "  " all throw.
        if (value.isNullOrBlank()) {
            throw IllegalArgumentException(lazyMessage())
        }
        return value
    }

    protected fun <T> Observable<T>.subscribeListener(key: String): Disposable =
        subscribe({
            notifyListeners(key, gson.toJson(it))
        }, {
            // Errors are only logged. Listeners receive no error event, but the key is still
            // released and onFinished fires, just as on completion.
            logger.error(it) { "Error: ${it.message}" }
            pendingJobs.remove(key)
            onFinished?.invoke()
        }, {
            pendingJobs.remove(key)
            onFinished?.invoke()
        })

    /**
     * Evaluates a Javascript callback for a certain [type] with the given [result].
     *
     * Receiving this event depends on the [type] of the event which must be registered on the JavaScript-side before.
     */
    protected fun notifyListeners(type: String, result: String) {
        // type is placed inside single quotes while result is inserted as raw JavaScript, so
        // result must already be a valid expression such as Gson output, and type must not contain
        // a single quote.
        webView.evaluateJavascript(String.format("window.purple._callListeners('%s', %s);", type, result), null)
    }

    /**
     * deletes a callback
     */
    protected fun deleteCallback(callbackId: String) {
        webView.evaluateJavascript(String.format("window.purple._deleteCallback('%s');", callbackId), null)
    }

    /**
     * Each outcome is reported once, as an empty result or an error. The key is removed from
     * pendingJobs in both cases.
     */
    protected fun Completable.subscribeOnce(callbackId: String): Disposable =
        subscribe({
            // sendEmptyResult already invokes onFinished.
            sendEmptyResult(callbackId)
            pendingJobs.remove(callbackId)
        }, {
            logger.error(Exception(it)) { "Error: ${it.message}" }
            // The error payload is serialised to JSON so it can be inserted unquoted by sendError.
            sendError(callbackId, gson.toJson(toErrorPayload(it)))
            pendingJobs.remove(callbackId)
        })

    /**
     * A map of [Disposable]s for all pending requests.
     * When a request has finished, it gets removed from this map.
     */
    protected val pendingJobs: MutableMap<String, Disposable> = ConcurrentHashMap()

    /**
     * An optional completion handler which can be used to get notified when a request has finished processing.
     */
    private var onFinished: (() -> Unit)? = null

    /**
     * Cancels all pending jobs ([Disposable]s)
     */
    private fun disposeAll() {
        // Disposing from a snapshot keeps the loop stable while other threads add or remove keys
        // in the concurrent map.
        val disposables = HashMap(pendingJobs)
        disposables.entries.forEach {
            it.value.dispose()
        }
        pendingJobs.clear()
    }

    /**
     * Call this method to clean up the BaseJavaScriptInterface when it is no longer used.
     *
     * Make sure that you call this method when you no longer use it.
     *
     * This method will cancel the backing [scope].
     * Any child coroutines of this scope will also be canceled.
     */
    open fun shutdown() {
        disposeAll()
        // The scope's job is supervisorJob, so this has the same effect as cancelJob. After it,
        // every launch on scope is cancelled at once.
        scope.cancel()
    }

    /**
     * The [SupervisorJob] used as a parent of the [scope].
     */
    private val supervisorJob = SupervisorJob()

    /**
     * Cancels the backing [supervisorJob]
     */
    private fun cancelJob() {
        // This cancels the SupervisorJob which cancels the SupervisorJob's children as well
        supervisorJob.cancel()
    }

    /**
     * The [CoroutineScope] where coroutines will be dispatched to [Dispatchers.Default].
     */
    protected val scope = CoroutineScope(supervisorJob + Dispatchers.Default)

    /**
     * Closes this interface. After closing, new requests won't be processed anymore.
     */
    override fun close() {
        // After close, the cancelled scope runs no new coroutines.
        shutdown()
    }

    /**
     * Calls the javascript callback indicated by [callbackId] with the given [result].
     *
     * @param callbackId The id indicating the callback which should handle the [result].
     * @param result The result which can be processed by the callback.
     */
    protected fun sendResult(callbackId: String, result: String) {
        // result is not quoted, so callers pass JSON text. launchForStringResult hands over the
        // block's string unchanged, so that block must return valid JavaScript. The callback is
        // called before deleteCallback removes it.
        webView.evaluateJavascript(String.format("window.purple._callCallbackWithResult('%s', %s);", callbackId, result), null)
        deleteCallback(callbackId)
        onFinished?.invoke()
    }

    /**
     * Calls the javascript callback indicated by [callbackId] without a result.
     *
     * @param callbackId The id indicating the callback which should be called.
     */
    protected fun sendEmptyResult(callbackId: String) {
        webView.evaluateJavascript(String.format("window.purple._callCallbackWithResult('%s');", callbackId), null)
        deleteCallback(callbackId)
        onFinished?.invoke()
    }

    /**
     * Calls the javascript callback indicated by [callbackId] with the given [result] which is an error.
     *
     * @param callbackId the id indicating the callback which should be called.
     * @param result the error message.
     */
    protected fun sendError(callbackId: String, result: String) {
        webView.evaluateJavascript(
            String.format("window.purple._callCallbackWithError('%s', %s);", callbackId, result),
            null
        )
        deleteCallback(callbackId)
        onFinished?.invoke()
    }

    /**
     * Launches a coroutine on the given [CoroutineScope] which calls the javascript callback indicated
     * by [callbackId] with the result returned from [block] or calls the javascript callback with the error
     * if an exception occurred.
     *
     * @param scope the [CoroutineScope] on which the coroutine will be launched. The returned [Job] is a child job of [scope].
     * @param callbackId the id indicating the callback which should be called with the result returned from [block] or with the error.
     * @param context an additional [CoroutineContext] which will be used for launching the coroutine.
     * @param block the [block] to execute which might suspend
     * @return the launched [Job] which is a child of [scope]
     */
    protected fun launchForResult(
        scope: CoroutineScope,
        callbackId: String,
        context: CoroutineContext = EmptyCoroutineContext,
        block: suspend CoroutineScope.() -> Any?
    ): Job {
        return scope.launch(context) {
            try {
                val result = block()
                // Gson turns a null result into "null", so the callback still receives a valid
                // JavaScript argument.
                val resultJson = gson.toJson(result)
                withContext(Dispatchers.Main) {
                    sendResult(callbackId, resultJson)
                }
            } catch (e: CancellationException) {
                logger.warn { "Job cancelled: ${e.message}" }
            } catch (e: Exception) {
                logger.error(Exception(e)) { "Error: ${e.message}" }
                // Switch to Main Thread because JavaScript can only be executed on Main Thread
                withContext(Dispatchers.Main) {
                    sendError(callbackId, gson.toJson(toErrorPayload(e)))
                }
            }
        }
    }

    /**
     * Launches a coroutine on the given [CoroutineScope] which calls the javascript callback indicated
     * by [callbackId] without a result.
     *
     * @param scope the [CoroutineScope] on which the coroutine will be launched. The returned [Job] is a child job of [scope].
     * @param callbackId the id indicating the callback which should be called.
     * @param context an additional [CoroutineContext] which will be used for launching the coroutine.
     * @param block the [block] to execute which might suspend
     * @return the launched [Job] which is a child of [scope]
     */
    protected fun launchWithNoResult(
        scope: CoroutineScope,
        callbackId: String,
        context: CoroutineContext = EmptyCoroutineContext,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        return scope.launch(context) {
            try {
                block()
                withContext(Dispatchers.Main) {
                    sendEmptyResult(callbackId)
                }
            } catch (e: CancellationException) {
                logger.warn { "Job cancelled: ${e.message}" }
            } catch (e: Exception) {
                logger.error(Exception(e)) { "Error: ${e.message}" }
                // Switch to Main Thread because JavaScript can only be executed on Main Thread
                withContext(Dispatchers.Main) {
                    sendError(callbackId, gson.toJson(toErrorPayload(e)))
                }
            }
        }
    }

    /**
     * Launches a coroutine on the given [CoroutineScope] which calls the javascript callback indicated
     * by [callbackId] with the result (a string) returned from [block] or calls the javascript callback with the error
     * if an exception occurred.
     *
     * @param scope the [CoroutineScope] on which the coroutine will be launched. The returned [Job] is a child job of [scope].
     * @param callbackId the id indicating the callback which should be called with the result returned from [block] or with the error.
     * @param context an additional [CoroutineContext] which will be used for launching the coroutine.
     * @param block the [block] to execute which might suspend
     * @return the launched [Job] which is a child of [scope]
     */
    protected fun launchForStringResult(
        scope: CoroutineScope,
        callbackId: String,
        context: CoroutineContext = EmptyCoroutineContext,
        block: suspend CoroutineScope.() -> String
    ): Job {
        return scope.launch(context) {
            try {
                val result = block()
                // Switch to Main Thread because JavaScript can only be executed on Main Thread
                withContext(Dispatchers.Main) {
                    // Unlike launchForResult, the string is not passed through Gson first.
                    sendResult(callbackId, result)
                }
            } catch (e: CancellationException) {
                logger.warn { "Job cancelled: ${e.message}" }
            } catch (e: Exception) {
                logger.error(Exception(e)) { "Error: ${e.message}" }
                // Switch to Main Thread because JavaScript can only be executed on Main Thread
                withContext(Dispatchers.Main) {
                    sendError(callbackId, gson.toJson(toErrorPayload(e)))
                }
            }
        }
    }
}
