/*
 * Drives audio playback of the bonus list through a media browser connected to the SoundController
 * service. The browser, the controller, their callbacks and the latest metadata live in top-level
 * variables that every function here and the UI delegate share. initAudioMediaPlayer first
 * releases any earlier session and then connects. Once connected, the controller is created, asked
 * to play the URI and prepared. Controller callbacks track the playback state, report the position
 * and bonus through closure, and move to the next bonus when continuous play stops.
 */
package com.elvavia.bonuskit.audio

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import com.elvavia.logger.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Null until initAudioMediaPlayer runs and null again after releaseMedia; onConnected reads it
 * with !!, so it must still be set when the connection completes.
 */
var browserCompat: MediaBrowserCompat? = null
var controllerCompat: MediaControllerCompat? = null
var mediaBrowserCompatConnectionCallback: MediaBrowserCompat.ConnectionCallback? = null
var metaData: MediaMetadataCompat? = null
var mediaControllerCompatCallback: MediaControllerCompat.Callback? = null

private fun AudioBonusController.initMediaControllerCallback(): MediaControllerCompat.Callback {
    return object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            super.onPlaybackStateChanged(state)
            state ?: return
            // Stored on the controller so state(), releaseMedia and next can read or override the
            // latest state.
            currentState = state.state

            // A stop during continuous play advances to the following bonus; at the last bonus
            // next() returns without change.
            if (currentState == PlaybackStateCompat.STATE_STOPPED && playInContinuous)
                next()
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            metaData = metadata
            super.onMetadataChanged(metadata)

            // A local copy lets the compiler smart-cast the top-level var after the null check.
            val metaData = metaData

            if (metaData != null && bonuses.isNotEmpty()) {
                // The position comes from the custom "CurrentPos" metadata entry; when stopped it
                // is replaced by -1, the same time value releaseMedia sends to mark that playback
                // ended.
                var currentTime = metaData.getLong("CurrentPos")
                if (currentState == PlaybackStateCompat.STATE_STOPPED) // force unchanged on position
                    currentTime = -1
                // send back information to the app
                if (currentPosition < bonuses.size) {
                    // Guards against an index past the list, for example position 3 with three
                    // bonuses.
                    closure?.invoke(currentTime, bonuses[currentPosition])
                }
            }
        }
    }
}

private fun AudioBonusController.initMediaBrowserCallback(
    title: String,
    uri: Uri,
    context: Context
): MediaBrowserCompat.ConnectionCallback {
    return object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            super.onConnected()
            // The title is passed as an extra with playFromUri for the service to read.
            val bundle = Bundle()
            bundle.putString("title", title)
            try {
                controllerCompat =
                    MediaControllerCompat(context, browserCompat!!.sessionToken)
                controllerCompat?.registerCallback(mediaControllerCompatCallback!!)
                controllerCompat?.transportControls?.playFromUri(uri, bundle)
                // The state is reset to STATE_NONE after the play request and before prepare, and
                // later playback-state updates replace it.
                currentState = PlaybackStateCompat.STATE_NONE
                controllerCompat?.transportControls?.prepare()
            } catch (e: RemoteException) {
                Logger.log(Log.ERROR, e.localizedMessage ?: e.toString())
            } catch (e: IllegalStateException) {
                Logger.log(Log.ERROR, e.localizedMessage ?: e.toString())
            }
        }

        override fun onConnectionFailed() {
            super.onConnectionFailed()
            Logger.log(Log.ERROR, "Audio BonusKit connectionFailed")
        }
    }
}

fun AudioBonusController.initAudioMediaPlayer(uri: Uri, title: String) {
    // Without a live delegate there is no Context, so nothing is released or started.
    val bonusDelegate = delegate?.get() ?: return

    // Releasing first disconnects any earlier browser and unregisters its callback before the
    // shared variables are overwritten.
    releaseMedia()

    // Both callbacks are created before the browser, because the connection callback registers
    // mediaControllerCompatCallback once connected.
    mediaControllerCompatCallback = initMediaControllerCallback()
    mediaBrowserCompatConnectionCallback = initMediaBrowserCallback(title, uri, bonusDelegate.context())

    // init media browser and connect the activity to its media style notification
    browserCompat = MediaBrowserCompat(
        bonusDelegate.context(),
        ComponentName(bonusDelegate.context(), SoundController::class.java),
        mediaBrowserCompatConnectionCallback,
        Bundle()
    )
    browserCompat?.connect()
}

/**
 * Null whenever no controller exists, so transport commands sent through it then do nothing.
 */
fun transporter() = controllerCompat?.transportControls

fun metaData() = metaData

/**
 * Releases the media browser and controller, then notifies the closure that playback stopped
 */
fun AudioBonusController.releaseMedia() {
    metaData = null

    try {
        browserCompat?.also {
            if (it.isConnected) {
                controllerCompat?.transportControls?.pause()
            }
            // A browser still connecting is disconnected too, so its onConnected never comes.
            it.disconnect()
        }
    } catch (e: IllegalArgumentException){
        Logger.log(Log.ERROR, e.localizedMessage!!)
    }
    // The callback is unregistered before the variables are nulled, because unregistering needs
    // the old controller reference.
    mediaControllerCompatCallback?.also {
        controllerCompat?.unregisterCallback(it)
    }
    currentState = PlaybackStateCompat.STATE_NONE
    mediaControllerCompatCallback = null
    mediaBrowserCompatConnectionCallback = null
    browserCompat = null
    controllerCompat = null

    // notify that media player is released
    if (currentPosition < bonuses.size && currentPosition > -1)
        // Only a valid index is reported, with -1 as the time to signal that playback stopped.
        closure?.invoke(-1, bonus(currentPosition))
}

/**
 * Runs audio at the next position after a short delay and updates the bonus activity
 */
fun AudioBonusController.next() {
    // Example: with three bonuses and currentPosition 1, the position becomes 2; a further call at
    // position 2 returns without change.
    val nextPosition = currentPosition + 1
    if (nextPosition >= bonuses.size) return
    currentPosition = nextPosition

    // The index changes at once, while the restart runs one second later on the main thread, where
    // the activity can be touched.
    GlobalScope.launch(Dispatchers.Main) {
        delay(1000)

        currentState = PlaybackStateCompat.STATE_PLAYING

        runAudio()

        bonusActivity?.also {
            // store the new start index on the activity intent
            it.intent.putExtra("indexStart", nextPosition)
            // onResume is called directly only while the activity has window focus, so the visible
            // screen refreshes for the new index.
            if (it.hasWindowFocus())
                it.onResume()
        }
    }
}
