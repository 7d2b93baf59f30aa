/*
 * Delegates everything to the wrapped player except the play-when-ready path.
 * setPlayWhenReady(true) requests audio focus before playing and false abandons it, and play and
 * pause both go through it.
 */
package com.raltalor.purple.android.media.audio

import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import com.google.android.exoplayer2.ExoPlayer

/**
 * An [ExoPlayer] that holds the audio focus while it is meant to play and pauses when another app takes it.
 */
class AudioPlayer(
    audioAttributes: AudioAttributesCompat,
    private val audioManager: AudioManager,
    private val player: ExoPlayer
) : ExoPlayer by player {

    /**
     * The same request object is reused for every request and abandon.
     */
    private val focusRequest = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
        .setAudioAttributes(audioAttributes)
        .setOnAudioFocusChangeListener { focusChange ->
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Set on the wrapped player, not through setPlayWhenReady, so the focus request
                // stays held here; a later play requests it again.
                player.playWhenReady = false
            }
        }
        .build()

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (playWhenReady) {
            AudioManagerCompat.requestAudioFocus(audioManager, focusRequest)
        } else {
            AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest)
        }
        player.playWhenReady = playWhenReady
    }

    override fun play() = setPlayWhenReady(true)

    override fun pause() = setPlayWhenReady(false)
}
