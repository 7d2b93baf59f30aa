/*
 * Connects a web page's JavaScript to a bound background audio service. Each exposed method first
 * makes sure the service is bound, then forwards a command or reads a value. Commands run as
 * coroutines on the main thread in the inherited scope, so they return to the page at once and do
 * nothing while the service is not connected. Progress and status reach the page as JSON through
 * notifyListeners, but only while the page says it listens; two flags and two disposable sets
 * track this. disposeAndCancel drops those subscriptions, and shutdown also unbinds the
 * connection.
 */
package com.raltalor.purple.android.ui.web.media

import android.content.ComponentName
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.raltalor.purple.android.media.audio.BackgroundAudioService
import com.raltalor.purple.android.media.audio.DefaultBackgroundAudioService
import com.raltalor.purple.android.util.uri.isWebUrl
import com.raltalor.purple.android.ui.web.BaseJavaScriptInterface
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import mu.KLogging
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A [JavascriptInterface] that controls Android audio service.
 */
class MediaJavaScriptInterface(webView: WebView) : BaseJavaScriptInterface(webView) {

    /**
     * Written only by the connection callbacks below. It is null until binding completes and again
     * after a disconnect, so every command checks it before acting.
     */
    var audioService: BackgroundAudioService? = null

    /**
     * True while the page has status listeners. notifyStatus checks it, so an emission that
     * arrives after listening stopped is dropped.
     */
    private var statusListening = false

    private var progressListening = false

    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            logger.debug { "onServiceConnected[name=$name, service=$binder]" }
            // Any binder that is not a BackgroundAudioService.ServiceBinder makes this cast throw.
            audioService = (binder as BackgroundAudioService.ServiceBinder?)?.getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            logger.debug { "onServiceDisconnected[name=$name]" }
            audioService = null
        }
    }

    /**
     * Properties and init blocks run in declaration order, so serviceConnection already exists
     * when bindAudioService uses it here.
     */
    init {
        bindAudioService()
    }

    /**
     * serializeNulls keeps null fields in the JSON sent to the page instead of leaving them out.
     */
    private val gson: Gson by lazy {
        GsonBuilder().run {
            serializeNulls()
            create()
        }
    }

    private val statusDisposables = CompositeDisposable()

    private val progressDisposables = CompositeDisposable()

    /**
     * Does nothing once connected. Until onServiceConnected sets audioService, every call repeats
     * both steps. Binding with flags 0 does not create the service, so the startService call is
     * what makes it run.
     */
    private fun bindAudioService() {
        if (audioService == null) {
            val intent = DefaultBackgroundAudioService.newIntent(webView.context.applicationContext)
            try {
                webView.context.applicationContext.startService(intent)
            } catch (e: IllegalStateException) {
                // startService throws IllegalStateException when the app may not start a
                // background service; the bind is still attempted afterwards.
                logger.warn { "Got IllegalStateException when trying to start service, silently ignoring" }
            }
            if (webView.context.applicationContext.bindService(intent, serviceConnection, 0)) {
                logger.debug { "Service bound" }
            }
        }
    }

    /**
     * clear, unlike dispose, leaves the composites usable, so the page can register listeners
     * again later.
     */
    private fun resetListeners() {
        statusDisposables.clear()
        progressDisposables.clear()
        progressListening = false
        statusListening = false
    }

    private fun notifyProgress(progress: BackgroundAudioService.Progress) {
        if (progressListening) {
            notifyListeners("media.progress", gson.toJson(progress))
        }
    }

    private fun notifyStatus(status: BackgroundAudioService.Status) {
        if (statusListening) {
            notifyListeners("media.status", gson.toJson(status))
        }
    }

    override fun disposeAndCancel() {
        super.disposeAndCancel()

        resetListeners()
    }

    override fun shutdown() {
        super.shutdown()

        resetListeners()
        // audioService is not reset here; only onServiceDisconnected sets it to null.
        webView.context.applicationContext.unbindService(serviceConnection)
    }

    @JavascriptInterface
    fun getPlaybackRate(): Float {
        // runBlocking holds the JavaScript bridge thread until the main thread has read the speed.
        // It gives 1 when no service is connected.
        return runBlocking {
            bindAudioService()
            withContext(Dispatchers.Main) {
                audioService?.getPlaybackSpeed() ?: 1f
            }
        }
    }

    @JavascriptInterface
    fun hasProgressListeners(listen: Boolean) {
        scope.launch(Dispatchers.Main) {
            logger.debug { "MediaJavaScriptInterface.hasProgressListeners: $progressListening -> $listen" }
            bindAudioService()

            val service = audioService ?: return@launch

            // Compares the old flag with the request. Going from false to true subscribes to the
            // progress stream, going from true to false clears it, and a repeated request leaves
            // the subscription as it is.
            if (!progressListening && listen) {
                progressDisposables += service.getProgress()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { notifyProgress(it) }
            } else if (progressListening && !listen) {
                progressDisposables.clear()
            }

            // True only when the page was already listening and asks again; that call gets the
            // current value once instead of a second subscription.
            if (listen && progressListening == listen) {
                // send current progress
                service.getProgress()
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { notifyProgress(it) }
            }

            // Set last so the comparisons above see the previous state. It is not updated when no
            // service is connected.
            progressListening = listen
        }
    }

    @JavascriptInterface
    fun hasStatusListeners(listen: Boolean) {
        scope.launch(Dispatchers.Main) {
            logger.debug { "MediaJavaScriptInterface.hasStatusListeners: $statusListening -> $listen" }
            bindAudioService()

            val service = audioService ?: return@launch

            // Follows the same transitions as hasProgressListeners, applied to the status stream
            // and statusDisposables.
            if (!statusListening && listen) {
                statusDisposables += service.getStatus()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { notifyStatus(it) }
            } else if (statusListening && !listen) {
                statusDisposables.clear()
            }

            if (listen && statusListening == listen) {
                // send current status
                service.getStatus()
                    .take(1)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { notifyStatus(it) }
            }

            statusListening = listen
        }
    }

    @JavascriptInterface
    fun pauseAudio() {
        scope.launch(Dispatchers.Main) {
            bindAudioService()
            audioService?.pause()
        }
    }

    @JavascriptInterface
    fun resumeAudio() {
        scope.launch(Dispatchers.Main) {
            bindAudioService()
            audioService?.play()
        }
    }

    @JavascriptInterface
    fun seekTo(position: Long) {
        scope.launch(Dispatchers.Main) {
            bindAudioService()
            audioService?.seekTo(position)
        }
    }

    @JavascriptInterface
    fun setPlaybackRate(rate: Float) {
        scope.launch(Dispatchers.Main) {
            bindAudioService()
            audioService?.setPlaybackSpeed(rate)
        }
    }

    /**
     * Starts playback of the audio file at [url] under the title [displayName].
     *
     * A relative [url] is resolved against the current URL of the web view.
     */
    @JavascriptInterface
    fun startAudio(displayName: String, url: String) {
        scope.launch(Dispatchers.Main) {
            bindAudioService()
            val parsed = Uri.parse(url)
            // Only relative URLs, or URLs accepted by isWebUrl, are played; anything else is
            // ignored without a message.
            if (parsed.isRelative || parsed.isWebUrl) {
                val resolvedUrl = if (parsed.isRelative) {
                    (webView.url ?: "").toHttpUrlOrNull()?.resolve(url)?.toString()
                } else {
                    url
                }
                if (resolvedUrl != null) {
                    // If the service is not yet connected, the load is silently skipped.
                    audioService?.load(displayName, resolvedUrl)
                } else {
                    val message = "Could not resolve url $url"
                    // escape the message for use inside a single-quoted JavaScript string
                    val escapedMessage = message.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r")
                    // The warning appears in the page's JavaScript console as well as the Android
                    // log.
                    webView.evaluateJavascript("console.log('WARN: %s');".format(escapedMessage), null)
                    logger.warn { message }
                }
            }
        }
    }

    /**
     * Stops any currently playing audio and reports an empty progress.
     */
    @JavascriptInterface
    fun stopAudio() {
        scope.launch(Dispatchers.Main) {
            bindAudioService()
            audioService?.stop()
            // The progress is reported only if progressListening is set, and it is sent even when
            // no service is connected.
            notifyProgress(BackgroundAudioService.Progress())
        }
    }

    /**
     * The companion supplies the logger used throughout the class.
     */
    companion object : KLogging()
}
