/*
 * Runs the app's media bridge against a simulated host. Shadows stand in for the audio output,
 * session callbacks, media controller and transport controls. setUp registers a pass-through
 * raw-audio decoder, binds the background audio service and loads the kiosk page whose "media"
 * JavaScript interface the tests call. Every check reads what the page was told: step advances the
 * main looper or the simulated clock and records newly evaluated scripts in js, events parses
 * listener calls out of them, and until steps until a condition holds or ten seconds of wall time
 * pass. ClockedAudioTrack ties playback position to the simulated clock, so position only moves
 * when step advances time.
 */
package com.raltalor.purple.android.media

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaFormat
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.webkit.WebView
import com.raltalor.purple.android.PurpleApplication
import com.raltalor.purple.android.media.audio.DefaultBackgroundAudioService
import com.raltalor.purple.android.ui.PurpleKioskActivity
import com.raltalor.purple.android.ui.web.WebFragment
import com.raltalor.purple.android.ui.web.media.MediaJavaScriptInterface
import com.raltalor.purple.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MediaTest.ClockedAudioTrack::class, MediaTest.HostSession::class, MediaTest.HostController::class, MediaTest.HostControls::class])
class MediaTest {

    /** The host's audio output: it plays the written frames at the track's rate on the (simulated) clock. */
    @Implements(AudioTrack::class)
    class ClockedAudioTrack : ShadowAudioTrack() {
        /**
         * The real track, whose play state and sample rate decide how far playback has advanced.
         */
        @RealObject
        private lateinit var track: AudioTrack
        /**
         * Milliseconds of simulated time spent playing, accumulated only when the head position is
         * queried.
         */
        private var playedMs = 0L
        /**
         * Uptime at the previous query; time since then counts as played only if the track is
         * playing now.
         */
        private var lastMs = 0L

        @Implementation
        override fun getPlaybackHeadPosition(): Int {
            val now = SystemClock.uptimeMillis()
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) playedMs += now - lastMs
            lastMs = now
            // Converts played time to frames at the track's rate and never reports more than was
            // written; for example, at 8000 Hz, 250 ms played gives 2000 frames unless fewer
            // frames were written.
            return minOf(super.getPlaybackHeadPosition().toLong(), playedMs * track.sampleRate / 1000).toInt()
        }

        @Implementation
        override fun flush() {
            super.flush()
            // Flushing discards the written data, so played time restarts at zero along with it.
            playedMs = 0
        }
    }

    private val app = RuntimeEnvironment.getApplication() as PurpleApplication
    private val tone = "http://localhost:${StubServer.port()}/tone.wav"
    /**
     * Every distinct script the web view evaluated, in order, as captured by step; events and
     * status parse it.
     */
    private val js = mutableListOf<String>()
    private lateinit var controller: ServiceController<DefaultBackgroundAudioService>
    private lateinit var service: DefaultBackgroundAudioService
    private lateinit var webView: WebView
    private lateinit var media: MediaJavaScriptInterface

    /** The host's session service: media buttons and transport controls sent by a controller reach the session. */
    @Implements(MediaSession::class)
    class HostSession : ShadowMediaSession() {
        @RealObject
        private lateinit var session: MediaSession

        @Implementation
        protected fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
            // The @Direct reflector call reaches MediaSession's own setCallback, so the session
            // keeps its real callback instead of re-entering this shadow.
            reflector(SessionReflector::class.java, session).setCallback(callback, handler)
            // Stores a dispatcher that posts each controller action to the callback's handler, so
            // actions run later on that handler's looper rather than inline.
            if (callback != null) received = { handler!!.post { it(callback) } }
        }

        companion object {
            /**
             * Shared by the controller and transport-control shadows; until a session sets a
             * callback, it discards every action.
             */
            var received: ((MediaSession.Callback) -> Unit) -> Unit = {}
        }
    }

    @ForType(MediaSession::class)
    interface SessionReflector {
        @Direct
        fun setCallback(callback: MediaSession.Callback?, handler: Handler?)
    }

    @Implements(MediaController::class)
    class HostController : ShadowMediaController() {
        @Implementation
        protected fun dispatchMediaButtonEvent(event: KeyEvent): Boolean {
            // Wraps the key event in the ACTION_MEDIA_BUTTON intent form that onMediaButtonEvent
            // receives, and always reports the event as handled.
            HostSession.received { it.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)) }
            return true
        }
    }

    @Implements(MediaController.TransportControls::class)
    class HostControls {
        /**
         * Only pause is routed from the transport controls to the session, and it reaches onPause
         * through the same handler post.
         */
        @Implementation
        protected fun pause() = HostSession.received { it.onPause() }
    }

    @Before
    fun setUp() {
        StubServer.start()
        // The host's decoder: a raw-audio codec that passes the samples through.
        val raw = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/raw") }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("host.raw.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(raw).build()
            ).build()
        )
        // The codec copies each input buffer to its output unchanged, so the WAV samples from the
        // stub server reach the audio track as written.
        ShadowMediaCodec.addDecoder("host.raw.decoder", ShadowMediaCodec.CodecConfig(65536, 65536) { input, output -> output.put(input) })
        // The host creates the declared service and hands its binder to whoever binds it.
        controller = Robolectric.buildService(DefaultBackgroundAudioService::class.java).create()
        service = controller.get()
        // Binding this component from the app now returns the binder of the already-created
        // service, so the page's media interface talks to the same instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DefaultBackgroundAudioService::class.java), service.onBind(null))
        val activity = Robolectric.buildActivity(PurpleKioskActivity::class.java).setup().get()
        webView = (activity.supportFragmentManager.fragments.single() as WebFragment).webView!!
        media = shadowOf(webView).getJavascriptInterface("media") as MediaJavaScriptInterface
        // The media interface is usable only once its audioService is set, which happens while the
        // looper is being stepped.
        until { media.audioService != null }
    }

    @After
    fun tearDown() {
        controller.destroy()
    }

    @Test
    fun startAudioPlaysAndReportsLoadingThenPlaying() {
        var written = 0
        // Counts bytes handed to the audio output, proving that samples reached the track and not
        // just that the status changed.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written += data.size }
        // Status events go to the page only while it declares status listeners.
        media.hasStatusListeners(true)
        media.startAudio("Tone", tone)
        until { status() == "PLAYING" && written > 0 }
        val heard = events("media.status").map { it.getString("status") }
        assertTrue(heard.indexOf("LOADING") < heard.indexOf("PLAYING"))
        // Every status other than NONE must carry the title and url that were passed to
        // startAudio.
        events("media.status").filter { it.getString("status") != "NONE" }.forEach {
            assertEquals("Tone", it.getString("title"))
            assertEquals(tone, it.getString("url"))
        }
        // Playback threads are captured by name before the service is destroyed, and the test then
        // waits until all of them have exited.
        val playback = Thread.getAllStackTraces().keys.filter { it.name == "ExoPlayer:Playback" }
        controller.destroy()
        until { playback.none { it.isAlive } }
    }

    @Test
    fun controlsChangePlayerAndStatus() {
        play()
        media.pauseAudio()
        until { status() == "READY" }
        media.hasProgressListeners(true)
        // The seek position is in milliseconds; the tone lasts 2000 ms, so progress reports 1500
        // as the position and 2000 as the duration.
        media.seekTo(1500)
        until { events("media.progress").lastOrNull()?.getLong("position") == 1500L }
        assertEquals(2000L, events("media.progress").last().getLong("duration"))
        media.resumeAudio()
        until { status() == "PLAYING" }
        // A requested rate of 3 reads back as 2.
        media.setPlaybackRate(3f)
        // The getter runs on another thread, and its result is awaited through until, which keeps
        // stepping the main looper while the call is pending.
        val rate = Executors.newSingleThreadExecutor().submit<Float> { media.getPlaybackRate() }
        until { rate.isDone }
        assertEquals(2f, rate.get())
        media.stopAudio()
        until { status() == "NONE" }
        // Stopping clears url and title from the status and resets the reported progress position
        // to 0.
        assertTrue(events("media.status").last().isNull("url") && events("media.status").last().isNull("title"))
        assertEquals(0L, events("media.progress").last().getLong("position"))
    }

    @Test
    fun listenersStartAndStopEventsToThePage() {
        media.hasProgressListeners(true)
        // Progress events flow as soon as a listener is declared, even with nothing playing.
        until { events("media.progress").isNotEmpty() }
        media.hasProgressListeners(false)
        play()
        media.hasStatusListeners(false)
        // Fifty steps let scripts already queued before the listeners were turned off reach the
        // page before the count is taken.
        repeat(50) { step() }
        val count = js.size
        media.pauseAudio()
        // With status listeners off, the page gets no status events, so the pause is confirmed
        // through the service's own status stream.
        until { service.getStatus().blockingFirst().status == "READY" }
        // If the looper stays idle, 600 steps of 2 ms each cover 1.2 seconds of simulated time,
        // and no further script may reach the page in that span.
        repeat(600) { step() }
        assertEquals(count, js.size)
    }

    @Test
    fun relativeUrlsResolveAgainstThePageAndOtherSchemesAreIgnored() {
        media.hasStatusListeners(true)
        // On about:blank, a relative URL cannot be resolved, so the bridge only logs a warning to
        // the page console.
        webView.loadUrl("about:blank")
        media.startAudio("Tone", "tone.wav")
        until { js.lastOrNull() == "console.log('WARN: Could not resolve url tone.wav');" }
        media.startAudio("Tone", "ftp://localhost/tone.wav")
        webView.loadUrl(tone.replace("tone.wav", "pages/index.html"))
        // From .../pages/index.html, ../tone.wav resolves to the stub server's /tone.wav.
        media.startAudio("Tone", "../tone.wav")
        until { status() == "PLAYING" }
        // Across all three attempts, the only url ever reported is the resolved tone URL, so the
        // ftp URL was never started.
        assertEquals(listOf(tone), events("media.status").filter { !it.isNull("url") }.map { it.getString("url") }.distinct())
    }

    @Test
    fun unloadableUrlEndsInError() {
        media.hasStatusListeners(true)
        // Replacing tone with missing gives a path that the stub server answers with 404.
        media.startAudio("Missing", tone.replace("tone", "missing"))
        until { status() == "ERROR" }
        val error = events("media.status").last().getJSONObject("error")
        assertEquals(0, error.getInt("errorCode"))
        assertEquals("Response code: 404", error.getString("errorMessage"))
    }

    @Test
    fun mediaButtonAndNoisyOutputPauseAndNotificationShowsWhilePlayingAndStaysWhenPaused() {
        play()
        until { shadowOf(service).lastForegroundNotification != null }
        assertEquals("Tone", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
        val button = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)
        // The media button arrives as a service start command carrying an ACTION_MEDIA_BUTTON
        // intent, and the pause key must pause playback.
        controller.withIntent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, button)).startCommand(0, 1)
        // Pausing leaves the foreground state, but the next assertion shows the notification is
        // kept and is still titled Tone.
        until { status() == "READY" && shadowOf(service).isForegroundStopped }
        assertEquals("Tone", shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()).contentTitle)
        media.resumeAudio()
        until { status() == "PLAYING" && !shadowOf(service).isForegroundStopped }
        // An audio-becoming-noisy broadcast, sent for example when headphones are unplugged, must
        // pause playback just like the media button.
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        until { status() == "READY" }
        media.resumeAudio()
        until { status() == "PLAYING" }
    }

    private fun play() {
        media.hasStatusListeners(true)
        media.startAudio("Tone", tone)
        until { status() == "PLAYING" }
    }

    /**
     * Keeps scripts that call the page's listeners for this event type and parses their JSON
     * argument; for example, a media.status call with a READY object yields that object.
     */
    private fun events(type: String) =
        js.filter { it.startsWith("window.purple._callListeners('$type'") }.map { JSONObject(it.substringAfter("', ").removeSuffix(");")) }

    private fun status() = events("media.status").lastOrNull()?.getString("status")

    private fun until(condition: () -> Boolean) {
        // The timeout uses wall-clock time, since each idle step moves the simulated clock by only
        // 2 ms.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // On timeout, the failure message lists every script the page received, showing where
            // the flow stopped.
            assertTrue("timed out; the page got $js", System.currentTimeMillis() < end)
            step()
        }
    }

    private fun step() {
        val looper = shadowOf(Looper.getMainLooper())
        // An idle looper means only background threads or delayed tasks can make progress, so the
        // step sleeps 1 ms of real time and moves the simulated clock 2 ms; otherwise it runs
        // exactly one queued task.
        if (looper.isIdle) {
            Thread.sleep(1)
            ShadowSystemClock.advanceBy(Duration.ofMillis(2))
        } else {
            looper.runOneTask()
        }
        // The identity check avoids recording the same evaluated script object twice when nothing
        // new was evaluated between steps.
        shadowOf(webView).lastEvaluatedJavascript?.let { if (js.lastOrNull() !== it) js += it }
    }
}
