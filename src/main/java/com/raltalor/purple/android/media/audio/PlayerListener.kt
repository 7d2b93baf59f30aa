/*
 * Casts the general player-error callback down to an ExoPlaybackException overload, so
 * implementers override only that overload. An error of any other type fails the cast with a
 * ClassCastException.
 */
package com.raltalor.purple.android.media.audio

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

/**
 * A [Player.Listener] that receives player errors as [ExoPlaybackException], the type an [com.google.android.exoplayer2.ExoPlayer] reports.
 */
interface PlayerListener : Player.Listener {

    fun onPlayerError(error: ExoPlaybackException)

    override fun onPlayerError(error: PlaybackException) {
        onPlayerError(error as ExoPlaybackException)
    }
}
