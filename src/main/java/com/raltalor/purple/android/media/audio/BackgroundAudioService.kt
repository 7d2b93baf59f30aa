/*
 * Status and Progress are snapshots streamed as Observables. Their defaults are status NONE, no
 * url, title or error, position 0, duration -1 and volume 1. ServiceBinder is an IBinder that
 * hands out the service.
 */
package com.raltalor.purple.android.media.audio

import android.os.IBinder
import io.reactivex.Observable

/**
 * Plays one audio file at a time in the background and reports its status and progress.
 */
interface BackgroundAudioService {

    fun load(name: String, url: String)

    fun play()

    fun pause()

    fun stop()

    fun seekTo(position: Long)

    fun setPlaybackSpeed(speed: Float)

    fun getPlaybackSpeed(): Float

    fun getProgress(): Observable<Progress>

    fun getStatus(): Observable<Status>

    data class Status(
        val url: String? = null,
        val title: String? = null,
        val status: String = "NONE",
        val error: PlaybackError? = null
    )

    data class Progress(
        val position: Long = 0,
        val duration: Long = -1,
        val volume: Float = 1f
    )

    data class PlaybackError(
        val errorCode: Int,
        val errorMessage: String
    )

    interface ServiceBinder : IBinder {
        fun getService(): BackgroundAudioService
    }
}
