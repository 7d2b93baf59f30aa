/*
 * Runs audio playback as an Android bound service. load() builds an HTTP progressive media source
 * for a URL and hands it to a lazily created player, whose listener turns player states and errors
 * into a Status that a BehaviorSubject pushes to getStatus() subscribers. getProgress() polls the
 * player every 500 ms for position, duration and volume. A media session is wired to the player
 * through MediaSessionConnector, and its state changes reach MediaCallback, which moves the
 * service into and out of the foreground and registers the becoming-noisy receiver while playing.
 * onCreate must run before the player or the callbacks are used, because the session, notification
 * builder and receiver are lateinit fields set there.
 */
package com.raltalor.purple.android.media.audio

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationManagerCompat
import androidx.media.AudioAttributesCompat
import androidx.media.session.MediaButtonReceiver

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.raltalor.purple.android.core.res.StringResources

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

import mu.KLogging

/**
 * Implements BackgroundAudioService itself, and through LocalBinder it is also the object handed
 * to binding clients in the same process.
 */
class DefaultBackgroundAudioService : Service(), BackgroundAudioService {
    
    private lateinit var mediaSession : MediaSessionCompat
    /**
     * Set when MediaCallback calls startForeground and cleared when it leaves the foreground, so
     * stopForeground and the notification update run once per playing period.
     */
    private var isForegroundStarted: Boolean = false
    /**
     * Music content with media usage, handed to AudioPlayer together with the AudioManager.
     */
    private val audioAttributes = AudioAttributesCompat.Builder()
        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
        .build()
    /**
     * Built on first access, which is the setPlayer call at the end of onCreate; the listener
     * added here turns player events into Status values.
     */
    private val player: ExoPlayer by lazy {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        AudioPlayer(
            audioAttributes,
            audioManager,
            ExoPlayer.Builder(this, DefaultRenderersFactory(this)).setTrackSelector(DefaultTrackSelector(this)).setLoadControl(DefaultLoadControl()).build()
        ).apply {
            addListener(object : PlayerListener {
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    Companion.logger.debug { "onPlayerStateChanged{playWhenReady=$playWhenReady, playbackState=$playbackState}" }

                    // IDLE without an error clears url and title and gives NONE, but IDLE with an
                    // error keeps it and gives ERROR; BUFFERING is LOADING; ENDED is READY; READY
                    // becomes PLAYING or READY depending on playWhenReady, e.g. READY with
                    // playWhenReady false gives READY.
                    val newStatus = when (playbackState) {
                        Player.STATE_IDLE -> {
                            if (currentStatus.error == null) {
                                currentStatus.copy(url = null, title = null, status = "NONE", error = null)
                            } else {
                                currentStatus.copy(status = "ERROR")
                            }
                        }
                        Player.STATE_BUFFERING -> currentStatus.copy(status = "LOADING")
                        Player.STATE_READY -> when (playWhenReady) {
                            true -> currentStatus.copy(status = "PLAYING")
                            false -> currentStatus.copy(status = "READY")
                        }
                        Player.STATE_ENDED -> currentStatus.copy(status = "READY")
                        else -> currentStatus.copy(url = null, title = null, status = "NONE", error = null)
                    }
                    // Clears playWhenReady once the track ends, so a later play() call is needed
                    // to start again.
                    if (playbackState == Player.STATE_ENDED) {
                        player.setPlayWhenReady(false)
                    }
                    setStatus(newStatus)
                }

                override fun onPlayerError(error: ExoPlaybackException) {
                    Companion.logger.warn {
                        "onPlayerError -> $error"
                    }
                    // Picks the nested exception that matches the error type so its message is
                    // reported; other types fall back to the error itself, and a null message
                    // becomes an empty string.
                    val messageException = when (error.type) {
                        ExoPlaybackException.TYPE_SOURCE -> {
                            error.sourceException
                        }
                        ExoPlaybackException.TYPE_RENDERER -> {
                            error.rendererException
                        }
                        ExoPlaybackException.TYPE_UNEXPECTED -> {
                            error.unexpectedException
                        }
                        else -> error
                    }

                    // Keeps url and title so clients can still tell which item failed; a later
                    // IDLE event then yields ERROR because error is set.
                    setStatus(
                        currentStatus.copy(
                            status = "ERROR",
                            error = BackgroundAudioService.PlaybackError(errorCode = error.type, errorMessage = messageException.message ?: "")
                        )
                    )
                }
            })
        }
    }
    private lateinit var notificationBuilder: NotificationBuilder
    private lateinit var becomingNoisyReceiver: BecomingNoisyReceiver
    private lateinit var notificationManager: NotificationManagerCompat
    private val binder: BackgroundAudioService.ServiceBinder = LocalBinder()
    private val mediaCallback = MediaCallback()
    
    private var currentStatus: BackgroundAudioService.Status = BackgroundAudioService.Status()
    private val playbackStateSubject: BehaviorSubject<BackgroundAudioService.Status> =
        BehaviorSubject.createDefault(currentStatus)
    /**
     * Holds the speed last applied; getPlaybackSpeed reads this field rather than the player.
     */
    private var playbackSpeed: Float = 1.0f
    
    override fun play() {
        player.setPlayWhenReady(true)
    }

    override fun setPlaybackSpeed(speed: Float) {
        // Clamps the requested rate, e.g. 3.0 becomes 2.0 and 0.1 becomes 0.25, and the clamped
        // value is both applied and stored.
        val newSpeed = speed.coerceIn(
            0.25f,
            2.0f
        )
        player.setPlaybackParameters(PlaybackParameters(newSpeed))
        playbackSpeed = newSpeed
    }

    override fun stop() {
        // Clears playWhenReady first, then stops the player and rewinds the position to 0.
        pause()
        player.stop()
        player.seekTo(0)
    }
    
    override fun getPlaybackSpeed(): Float {
        return playbackSpeed
    }
    
    override fun load(name: String, url: String) {
        // Publishes the new title and url as LOADING with any previous error cleared before
        // preparing, so subscribers see the switch at once.
        setStatus(
            currentStatus.copy(
                title = name,
                url = url,
                status = "LOADING",
                error = null
            )
        )

        // A fresh bandwidth meter and data source factory are built on every load call.
        val trackBandwidthMeter = DefaultBandwidthMeter.Builder(applicationContext).build()
        val httpAgent = System.getProperty("http.agent")
        // Joins a fixed prefix, the app's USER_AGENT_NAME string and the JVM http.agent property;
        // a null property appears as the text null in the template.
        val userAgent = "PK Android/${application.getString(StringResources.USER_AGENT_NAME)} $httpAgent"
        val dataSourceFactory = DefaultHttpDataSource.Factory().setUserAgent(userAgent)
        val mediaSourceFactory = DefaultDataSourceFactory(this, trackBandwidthMeter, dataSourceFactory)
        val mediaSource = ProgressiveMediaSource.Factory(mediaSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)))

        // Preparing the new source replaces the current one, and playWhenReady true starts
        // playback as soon as enough is buffered.
        player.prepare(mediaSource)
        player.setPlayWhenReady(true)
    }

    override fun pause() {
        player.setPlayWhenReady(false)
    }

    override fun seekTo(position: Long) {
        player.seekTo(position)
    }

    override fun getProgress(): Observable<BackgroundAudioService.Progress> {
        // Emits at once and then every 500 ms on the main thread, where the player is read;
        // distinctUntilChanged then drops ticks whose Progress equals the previous one.
        return Observable.interval(0, 500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .map (object: Function<Long, BackgroundAudioService.Progress> {
                override fun apply(it: Long): BackgroundAudioService.Progress {
                    // Position and duration are read only in BUFFERING, READY and ENDED; otherwise
                    // position is 0 and duration keeps its Progress default. A known duration caps
                    // the position, e.g. 61000 ms against 60000 ms reports 60000.
                    return when (player.getPlaybackState()) {
                        Player.STATE_BUFFERING, Player.STATE_READY, Player.STATE_ENDED -> {
                            BackgroundAudioService.Progress(
                                position = player.getCurrentPosition().clampPosition(player.getDuration()),
                                duration = player.getDuration().knownDuration(),
                                volume = player.getVolume()
                            )
                        }
                        else -> BackgroundAudioService.Progress(
                            position = 0,
                            volume = player.getVolume()

                        )
                    }
                }
            })
            .distinctUntilChanged()
    }

    override fun getStatus(): Observable<BackgroundAudioService.Status> {
        // hide() hands out a read-only view, and the BehaviorSubject gives each new subscriber the
        // latest status first.
        return playbackStateSubject.hide()
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }
    
    override fun onCreate() {
        super.onCreate()

        // The session activity is the app's launch intent from the package manager.
        val sessionActivityPendingIntent = PendingIntent.getActivity(
            this,
            0,
            this.packageManager?.getLaunchIntentForPackage(this.packageName),
            0
        )

        // The session must exist before the controller, receiver and connector below, which all
        // take it or its token.
        mediaSession = MediaSessionCompat(this, "MusicService")
            .apply {
                setSessionActivity(sessionActivityPendingIntent)
                setActive(true)
            }
        // A controller on the service's own session relays its state changes to MediaCallback,
        // which drives foreground handling.
        MediaControllerCompat(this, mediaSession)
            .registerCallback(mediaCallback)

        notificationBuilder = NotificationBuilder(this)
        notificationManager = NotificationManagerCompat.from(this)
        becomingNoisyReceiver = BecomingNoisyReceiver(this, mediaSession.sessionToken)

        val mediaSessionConnector = MediaSessionConnector(mediaSession)
        // First access of the lazy player; from here the connector keeps the session state in step
        // with the player.
        mediaSessionConnector.setPlayer(player)
    }

    override fun onDestroy() {
        // The session is deactivated and released before the player is stopped and released.
        mediaSession.apply {
            isActive = false
            release()
        }
        // Does nothing if the receiver is not currently registered.
        becomingNoisyReceiver.unregister()
        player.stop()
        player.release()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Forwards media button intents to the session, whose callbacks are set by the connector.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        // Stops the service when the app's task is removed from recents.
        stopSelf()
    }
    
    private fun Long.knownDuration(): Long {
        // C.TIME_UNSET becomes -1, giving clients a plain marker for an unknown duration.
        return if(this == C.TIME_UNSET) {
            -1L
        } else {
            this
        }
    }
    
    private fun Long.clampPosition(duration: Long): Long {
        // Leaves the position unchanged when the duration is unknown.
        return if (duration != C.TIME_UNSET) {
            coerceAtMost(duration)
        } else {
            this
        }
    }

    private fun setStatus(newStatus: BackgroundAudioService.Status) {
        // Equal statuses are dropped so subscribers see only changes; currentStatus is updated
        // before emitting, so code reading it during the emission sees the new value.
        if (newStatus == currentStatus) return
        currentStatus = newStatus
        playbackStateSubject.onNext(newStatus)
    }
    
    inner class LocalBinder : Binder(),
        BackgroundAudioService.ServiceBinder {
        /**
         * Returns the outer service instance, so in-process clients call its methods directly.
         */
        override fun getService(): DefaultBackgroundAudioService = this@DefaultBackgroundAudioService
    }

    // Keeps the service in the foreground while playback is active and leaves a notification when paused.
    private inner class MediaCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            if (state == null) return

            // PLAYING and BUFFERING put the service in the foreground with a notification built
            // from currentStatus; every other state takes it out.
            when (state.state) {
                PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.STATE_BUFFERING -> {
                    becomingNoisyReceiver.register()

                    // The same notification id is used here and in notify below, so the later
                    // notification replaces the foreground one.
                    startForeground(
                        45881,
                        notificationBuilder.build(currentStatus, mediaSession.sessionToken)
                    )

                    isForegroundStarted = true
                }
                else -> {
                    becomingNoisyReceiver.unregister()

                    if (isForegroundStarted) {                        
                        // stopForeground(false) keeps the notification; it is reposted for any
                        // state other than NONE, and only NONE removes it through
                        // stopForegroundService.
                        stopForeground(false)
                        if (state.state != PlaybackStateCompat.STATE_NONE) {
                            notificationManager.notify(
                                45881,
                                notificationBuilder.build(currentStatus, mediaSession.sessionToken)
                            )
                        } else {
                            stopForegroundService()
                        }
                        isForegroundStarted = false
                    }
                }
            }
        }
    }

    // Pauses playback when the audio output becomes noisy, e.g. when headphones are unplugged.
    private class BecomingNoisyReceiver(
        private val context: Context,
        sessionToken: MediaSessionCompat.Token
    ) : BroadcastReceiver() {

        private val intentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)

        private var registered = false
        private val mediaController = MediaControllerCompat(context, sessionToken)

        fun register() {
            // Register runs on every PLAYING or BUFFERING update, so the flag makes repeated calls
            // do nothing after the first.
            if (!registered) {
                context.registerReceiver(this, intentFilter)
                registered = true
            }
        }

        fun unregister() {
            if (registered) {
                context.unregisterReceiver(this)
                registered = false
            }
        }

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                // Pauses through the session's transport controls, so the change travels through
                // the connector to the player and then into the status.
                mediaController.transportControls.pause()
            }
        }
    }
    
    private fun stopForegroundService() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    companion object : KLogging() {
        /**
         * Builds an explicit intent for starting or binding this service.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, DefaultBackgroundAudioService::class.java)
        }
    }

}
