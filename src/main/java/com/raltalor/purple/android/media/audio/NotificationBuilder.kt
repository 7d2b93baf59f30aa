/*
 * Registers the low-importance audio channel before every build, so the notification never refers
 * to a channel that has not been created. The notification shows the system play icon and the
 * status title, is public on the lock screen, and ties its media style to the given session token.
 * It is returned unposted, so the caller decides how to show it.
 */
package com.raltalor.purple.android.media.audio

import android.app.Notification
import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.raltalor.purple.android.R

/**
 * Builds the media notification of the background audio service.
 */
class NotificationBuilder(private val context: Context) {

    fun build(status: BackgroundAudioService.Status, token: MediaSessionCompat.Token): Notification {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.audio_notification_channel_name))
                .build()
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(status.title)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(MediaStyle().setMediaSession(token))
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "audio_playback"
    }
}
