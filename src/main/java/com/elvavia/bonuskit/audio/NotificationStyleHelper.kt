/*
 * Builds a media-style notification for a media session. It activates the session and, on Android
 * O and later, recreates a silent minimum-importance channel. It then fills the content from the
 * session's metadata description and wires rewind, the caller's action and fast-forward to
 * media-button intents. The builder is returned unbuilt, so the caller posts it. The session must
 * already hold metadata, because its description is read without a null check.
 */
package com.elvavia.bonuskit.audio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver
import com.elvavia.bonuskit.R

class NotificationStyleHelper {
    companion object {
        const val channelId = "bonuskit_channel_01"

        @Suppress("DEPRECATION")
        fun from(context: Context, mediaSession: MediaSessionCompat, notificationAction: NotificationCompat.Action): NotificationCompat.Builder {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // enable remote media session feedback
            mediaSession.isActive = true

            val controller = mediaSession.controller
            val description = controller.metadata.description

            // Android O and above: (re)create the notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Only the first listed channel is compared; when it has this id it is deleted,
                // and a SecurityException from the delete is ignored so that creation still runs.
                if (notificationManager.notificationChannels.isNotEmpty() && notificationManager.notificationChannels.first().id == channelId) {
                    // delete the existing channel before creating it again
                    try{
                        notificationManager.deleteNotificationChannel(channelId)
                    }catch(e: SecurityException){}
                }
                // IMPORTANCE_MIN with no sound and no badge keeps the playback notification
                // unobtrusive.
                val channel =
                    NotificationChannel(channelId, "bonuskit_channel", NotificationManager.IMPORTANCE_MIN)
                // The channel description is the toString of the metadata description.
                channel.description = description.toString()
                channel.setShowBadge(false)
                channel.setSound(null, null)
                notificationManager.createNotificationChannel(channel)
            }

            // Each button, and the swipe that deletes the notification, sends its key event to the
            // media session through MediaButtonReceiver.
            val pendingIntentDeleted =
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)

            val rewindAction = NotificationCompat.Action(
                android.R.drawable.ic_media_rew,
                "Rewind",
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_REWIND)
            )

            val fastForwardAction = NotificationCompat.Action(
                android.R.drawable.ic_media_ff,
                "FAST",
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_FAST_FORWARD)
            )

            // Compact-view indexes follow the order of the addAction calls below: 0 is rewind, 1
            // the caller's action and 2 fast-forward, so reordering those calls changes the
            // compact buttons.
            val mediaStyle: MediaStyle =
                MediaStyle().setShowActionsInCompactView(0, 1, 2)
                    .setMediaSession(mediaSession.sessionToken)

            // build the notification
            return NotificationCompat.Builder(context, channelId).apply {
                setContentTitle(description.title)
                setContentText(description.subtitle)
                setSubText(description.description)
                setLargeIcon(description.iconBitmap)
                // Tapping the notification opens the session's activity, while swiping it away
                // sends ACTION_STOP through pendingIntentDeleted.
                setContentIntent(controller.sessionActivity)
                setDeleteIntent(pendingIntentDeleted)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                addAction(rewindAction)
                addAction(notificationAction)
                addAction(fastForwardAction)
                setStyle(mediaStyle)
                setColorized(true)
                setSmallIcon(R.drawable.ic_notification)
                // Only lights come from the defaults; the null sound and a vibration pattern of a
                // single zero keep the notification silent and still.
                setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                setSound(null)
                setVibrate(longArrayOf(0L))
            }
        }
    }
}
