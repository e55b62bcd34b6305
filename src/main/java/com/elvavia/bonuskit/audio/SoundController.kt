/*
 * Plays one audio file, chosen by URI, through a MediaPlayer that is controlled over a
 * MediaSessionCompat hosted in a media browser service. A client first calls playFromUri, which
 * only opens a descriptor and records the title. Play then requests audio focus, prepares a new
 * player from that descriptor if needed, starts it, publishes a playing state and a foreground
 * notification, and starts a timer that keeps pushing position and duration into the session.
 * Pause keeps the player, completion releases it but keeps the session and descriptor, and stop,
 * unbind or task removal tear everything down and stop the service.
 */
package com.elvavia.bonuskit.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import com.elvavia.bonuskit.R

import java.io.FileNotFoundException
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

/**
 * Registers itself as the audio focus listener and as each player's completion listener, so focus
 * changes arrive in onAudioFocusChange and the end of a track arrives in onCompletion.
 */
class SoundController : MediaBrowserServiceCompat(), AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {

    //Audio
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Replaced by a new instance on every prepare and set to null on completion or teardown, so
     * the callbacks check it for null before use.
     */
    var mediaPlayer : MediaPlayer? = null
    /**
     * Opened by onPlayFromUri and kept open across prepares, so after a track completes the next
     * play prepares the same file again; only a new URI or onDestroy closes it.
     */
    var afd: AssetFileDescriptor? = null
    /**
     * True only after a successful prepare; a new URI or a released player clears it, which makes
     * the next onPlay prepare again.
     */
    private var isPrepared = false
    /**
     * Turns transport controls and media buttons into player calls; clearMediaSession drops it
     * together with the session.
     */
    private var callback: MediaSessionCompat.Callback? = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            super.onPlay()
            // Without focus the play request is ignored and the published state stays as it was.
            if(!successfullyRetrievedAudioFocus()) {
                return
            }
            // The first play after a new URI or after completion builds and prepares the player
            // here, before start.
            if(!isPrepared) onPrepare()
            mediaPlayer?.start()
            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
            showPlayingNotification()
            // The timer is started after preparation because its period depends on the duration of
            // the prepared player.
            runTimer()
        }
        override fun onPause() {
            super.onPause()
            // Focus is given up on pause, so no focus-gain callback restarts the player until the
            // next play asks again.
            clearAudioRequest()
            terminateTimer()
            mediaPlayer?.pause()
            setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED)
            showPausedNotification()
        }
        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)
            // Positions are milliseconds; the Long is narrowed to Int for MediaPlayer.
            mediaPlayer?.seekTo(pos.toInt())
        }
        override fun onStop() {
            super.onStop()
            finish()
        }
        override fun onPrepare() {
            super.onPrepare()
            // The old player is reset and released here; initDataSource then replaces the field
            // with a fresh instance.
            mediaPlayer?.reset()
            mediaPlayer?.release()
            if (initDataSource()) {
                // A corrupt or unsupported file ends the session, as a missing one does.
                try {
                    mediaPlayer?.prepare()
                } catch (e: IOException) {
                    onStop()
                    return
                }
                // Metadata and both notifications are built only after preparation succeeds, and
                // rebuilt on every prepare.
                isPrepared = true
                initMediaSessionMetadata()
                initPlayingNotification()
                initPausedNotification()
            } else {
                // No descriptor, or an IOException while setting the data source, stops the whole
                // service through finish.
                onStop()
            }
        }
        // Only swaps the descriptor and title; the next onPlay prepares and starts it. A missing
        // "title" key leaves the title null, and a file that cannot be opened leaves no descriptor.
        override fun onPlayFromUri(uri: Uri, extras: Bundle?) {
            super.onPlayFromUri(uri, extras)
            // The previous descriptor is closed before the new one replaces it, and the player is
            // marked unprepared so the next onPlay rebuilds it.
            afd?.close()
            afd = null
            isPrepared = false
            afd = try { contentResolver.openAssetFileDescriptor(uri, "r") } catch (e: FileNotFoundException) { null }
            if(extras != null) audioTitle = extras.getString("title")
        }
        override fun onRewind() {
            super.onRewind()
            // seekTo takes milliseconds, so rewind and fast-forward jump 10 seconds; for example,
            // rewind at 25000 ms seeks to 15000.
            if(mediaPlayer != null) mediaPlayer!!.seekTo(mediaPlayer!!.currentPosition - 10000)
        }
        override fun onFastForward() {
            super.onFastForward()
            if(mediaPlayer != null) mediaPlayer!!.seekTo(mediaPlayer!!.currentPosition + 10000)
        }
    }
    /**
     * Creates a fresh player and binds it to the descriptor's byte range. It returns false when
     * there is no descriptor or an IOException occurs, and the caller then stops the service. The
     * player is created before the descriptor check, so it exists even on the false path.
     */
    private fun initDataSource(): Boolean {
        try {
            initMediaPlayer()
            val fd = afd
            if(fd != null) {
                try {
                    // Offset and length come from the descriptor, so only that asset's bytes are
                    // read, even when the asset shares a file with others.
                    mediaPlayer?.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                } catch (e: IllegalStateException) {
                    // If the new player rejects the call in its current state, it is released and
                    // rebuilt once before the call is retried; a second rejection is not caught
                    // here.
                    mediaPlayer?.release()
                    initMediaPlayer()
                    mediaPlayer?.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                }

            } else return false
        } catch (e: IOException) {
            return false
        }
        return true
    }
    /**
     * FLAG_IMMUTABLE is added from API 23, where it exists; older versions get only
     * FLAG_UPDATE_CURRENT.
     */
    private val flagPending: Int = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                else PendingIntent.FLAG_UPDATE_CURRENT

    //Media Browser Service
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // A null result means the browser offers no child items.
        result.sendResult(null)
    }
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        // Only the app's own package gets a root; any other caller gets null, which refuses its
        // connection.
        return if(TextUtils.equals(clientPackageName, packageName)) BrowserRoot(getString(R.string.app_name), null)
            else null
    }

    //Service Start
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Media button intents delivered to the service are routed to the session callback.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        // If the process is killed, the system does not recreate the service.
        return Service.START_NOT_STICKY
    }

    //MediaSession
    private var metadataBuilder: MediaMetadataCompat.Builder? = null
    private fun initMediaPlayer() {
        metadataBuilder = MediaMetadataCompat.Builder()
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setOnCompletionListener(null)
        mediaPlayer!!.setOnCompletionListener(this)
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer!!.setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
        mediaPlayer!!.setAudioAttributes(AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        mediaPlayer!!.setVolume(1.0f, 1.0f)
    }
    private fun initMediaSession() {
        val mediaButtonReceiver = ComponentName(applicationContext, MediaButtonReceiver::class.java)
        mediaSession = MediaSessionCompat(applicationContext, "Tag", mediaButtonReceiver, null)
        mediaSession!!.setCallback(null)
        mediaSession!!.setCallback(callback)
        val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
        mediaButtonIntent.setClass(applicationContext, MediaButtonReceiver::class.java)
        // Request code 0 with the same intent means a repeated init reuses one PendingIntent,
        // updated in place.
        val pendingIntent = PendingIntent.getBroadcast(applicationContext,0, mediaButtonIntent, flagPending)
        mediaSession!!.setMediaButtonReceiver(pendingIntent)
        // Setting the token during onCreate lets browser clients that connect reach this session.
        sessionToken = mediaSession!!.sessionToken
    }

    //Service
    override fun onCreate() {
        super.onCreate()
        // Build the audio focus request
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // audioAttributes is already built here, because property initializers run when the
            // service is constructed, before onCreate.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(this).setAcceptsDelayedFocusGain(false)
                .setWillPauseWhenDucked(true).setAudioAttributes(audioAttributes!!).build()
        }
        initMediaSession()
    }
    override fun onUnbind(intent: Intent): Boolean {
        // Unbinding ends playback and the service; returning true asks for onRebind if a client
        // binds again.
        finish()
        return true
    }
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Removing the app's task also ends playback.
        finish()
        super.onTaskRemoved(rootIntent)
    }
    fun finish() {
        // The stopped state is published before the player is stopped and released, so it still
        // carries the last position.
        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED)
        terminateTimer()
        mediaPlayer?.stop()
        clearNotification()
        clearMediaPlayer()
        clearMediaSession()
        clearAudioRequest()
        ref?.clear()
        ref = null
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audioFocusRequest = null
        audioAttributes = null
        // The descriptor stays open here; only onDestroy closes it.
        stopSelf()
    }

    //Audio Focus && Attributes
    private var audioAttributes: AudioAttributes? = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
    /**
     * Built only on API 26 and later; older versions request focus with this listener directly.
     */
    var audioFocusRequest: AudioFocusRequest? = null
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Regaining focus restores full volume after ducking and restarts a player that a
                // transient loss paused.
                mediaPlayer?.setVolume(1.0f, 1.0f)
                if(mediaPlayer != null) if(!mediaPlayer!!.isPlaying)mediaPlayer?.start()
            }
            // A permanent loss pauses as the pause button does, so play resumes from there.
            AudioManager.AUDIOFOCUS_LOSS -> if(mediaPlayer != null && mediaPlayer!!.isPlaying) callback?.onPause()
            // A transient loss pauses only the player: the session still reports playing, the
            // notification is unchanged and the timer keeps running, so a gain can simply start it
            // again.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> { mediaPlayer?.pause() }
            // Playback continues at 30 % volume while another app ducks this one, until focus returns.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> { mediaPlayer?.setVolume(0.3f, 0.3f) }
        }
    }
    /**
     * Requests full focus with no delayed gain, through the request built in onCreate on API 26
     * and later, otherwise through the legacy call on the music stream; only a granted result
     * counts.
     */
    private fun successfullyRetrievedAudioFocus(): Boolean {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val result = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audioManager.requestAudioFocus(audioFocusRequest!!)
            else audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    //State
    private fun setMediaPlaybackState(state: Int) {
        //calculer les actions et l'état associé
        val playbackStateBuilder: PlaybackStateCompat.Builder = PlaybackStateCompat.Builder()
        // Only a playing session offers seek, rewind and fast-forward; otherwise just play and stop.
        if(state == PlaybackStateCompat.STATE_PLAYING) playbackStateBuilder.setActions(
            PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_FAST_FORWARD or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_REWIND or
                    PlaybackStateCompat.ACTION_SEEK_TO)
        else playbackStateBuilder.setActions(
            PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE)
        // Without a player the state keeps the builder's default. The timer thread calls this too,
        // so the player and session are read once each.
        val player = mediaPlayer
        if(player != null)
            // Speed is given as 0 in every state, so the position is only as fresh as the last
            // call; while playing, the timer calls this each period.
            playbackStateBuilder.setState(state, player.currentPosition.toLong(), 0F)
        mediaSession?.setPlaybackState(playbackStateBuilder.build())
    }

    //Notifications
    private var playingNotification: Notification? = null
    private var pausedNotification: Notification? = null
    /**
     * Both notifications send ACTION_PLAY_PAUSE, which the session turns into onPause or onPlay
     * according to its current state; without a session the notification stays null and showing it
     * does nothing.
     */
    private fun initPlayingNotification() {
        playingNotification = null
        val context = applicationContext
        val action = NotificationCompat.Action(android.R.drawable.ic_media_pause,
            "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                PlaybackStateCompat.ACTION_PLAY_PAUSE))
        var builder: NotificationCompat.Builder? = null
        if(mediaSession != null) builder = NotificationStyleHelper.from(context, mediaSession!!, action)
        playingNotification = builder?.build()
    }
    /**
     * Both notifications use id 1, so starting the foreground with one replaces the other in
     * place.
     */
    private fun showPlayingNotification() { if(playingNotification != null) startForeground(1, playingNotification!!) }
    private fun initPausedNotification() {
        pausedNotification = null
        val context = applicationContext
        val action = NotificationCompat.Action(android.R.drawable.ic_media_play,
            "Play", MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                PlaybackStateCompat.ACTION_PLAY_PAUSE))
        var builder: NotificationCompat.Builder? = null
        if(mediaSession != null) builder = NotificationStyleHelper.from(context, mediaSession!!, action)
        pausedNotification = builder?.build()
    }
    private fun showPausedNotification() { if(pausedNotification != null) startForeground(1, pausedNotification!!) }

    //MediaPlayer && MediaSession Cleared
    override fun onCompletion(player: MediaPlayer?) {
        // The player and focus are released, but the session and descriptor remain, so the next
        // play prepares the same file from the start.
        setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED)
        terminateTimer()
        clearMediaPlayer()
        clearAudioRequest()
    }
    /**
     * Also removes the foreground notification and drops the metadata builder, so later timer
     * ticks publish nothing.
     */
    private fun clearMediaPlayer() {
        isPrepared = false
        mediaPlayer?.setOnCompletionListener(null)
        mediaPlayer?.release()
        mediaPlayer = null
        stopForeground(true)
        metadataBuilder = null
    }
    private fun clearNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // cancelAll removes every notification the app posted; on API 26 and later the channel
        // named by NotificationStyleHelper is deleted as well.
        notificationManager.cancelAll()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationManager.deleteNotificationChannel(NotificationStyleHelper.channelId)
        stopForeground(true)
        playingNotification = null
        pausedNotification = null
    }
    private fun clearMediaSession() {
        mediaSession?.release()
        mediaSession?.setCallback(null)
        mediaSession?.setMediaButtonReceiver(null)
        mediaSession?.setPlaybackState(null)
        mediaSession = null
        // The callback is dropped with the session, so this instance has no handler left for
        // transport controls.
        callback = null
        // System.gc only requests a collection.
        System.gc()
    }
    private fun clearAudioRequest() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later focus is abandoned with the same request that gained it; once
            // finish or onDestroy has nulled it, nothing is abandoned.
            if(audioFocusRequest != null) audioManager.abandonAudioFocusRequest(audioFocusRequest!!)
        } else audioManager.abandonAudioFocus(this)
    }
    override fun onDestroy() {
        // Repeats finish's cleanup without stopSelf and also closes the descriptor; the player,
        // session and timer steps check for null, so they do nothing when finish has already run.
        clearNotification()
        clearMediaPlayer()
        clearMediaSession()
        clearAudioRequest()
        ref?.clear()
        ref = null
        terminateTimer()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audioFocusRequest = null
        audioAttributes = null
        afd?.close()
        afd = null
        super.onDestroy()
    }

    //Bitmap && Metadata && Position && Duration
    private var audioTitle: String? = ""
    /**
     * Runs once per prepare with duration 0 and the current title; timer ticks later fill in the
     * real duration.
     */
    private fun initMediaSessionMetadata() {
        val albumArt = BitmapFactory.decodeResource(
            resources,
            R.drawable.ic_notification
        )
        metadataBuilder?.let {
            it.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, albumArt)
            it.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
            it.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArt)
            it.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, audioTitle)
            // Track one of one, so the session describes a single-item queue.
            it.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1)
            it.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1)
            it.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0) //Total duration

            // Set the metadata for the currently playing track
            mediaSession?.setMetadata(it.build())
        }
    }
    /**
     * On each timer tick, this republishes the playing state with the current position, then the
     * metadata with the real duration and the position under the custom key CurrentPos. It does
     * nothing once the metadata builder is null.
     */
    private fun updateMediaSessionMetadata() = metadataBuilder?.let {
        // The state is marked playing on every tick, including while a transient focus loss has
        // the player paused.
        setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING)
        val albumArt = BitmapFactory.decodeResource(
            resources,
            R.drawable.ic_notification)
        it.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, albumArt)
        it.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt)
        it.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArt)
        it.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, audioTitle)
        it.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1)
        it.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1)
        // Runs on the timer thread while the main thread may clear the player and session, so each
        // is read once.
        val player = mediaPlayer
        try {
            if(player != null) {
                // If the player rejects these calls in its current state, the catch skips both
                // values and the rest is still published.
                it.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.duration.toLong()) //Total duration
                it.putLong("CurrentPos", player.currentPosition.toLong()) //Current duration
            }
        } catch (ignored: IllegalStateException) {}

        // Set the metadata for the currently playing track
        mediaSession?.setMetadata(it.build())
    }

    //Timer
    private var timer: Timer? = null
    private var task: TimerTask? = null
    /**
     * Held by the timer task in place of a direct reference to the service; runTimer, finish and
     * onDestroy clear it.
     */
    var ref: WeakReference<SoundController>? = null
    private fun terminateTimer() {
        // Cancelling stops future runs, but a run already in progress can still finish.
        timer?.cancel()
        timer?.purge()
        task = null
        timer = null
    }
    private fun runTimer() {
        // Any earlier timer is cancelled first, so only one task ticks at a time.
        terminateTimer()
        // The player may have been released when preparation failed
        // A clip under a second, or an unknown duration, still gets a 1 ms period.
        val period = ((mediaPlayer ?: return).duration / 1000).coerceAtLeast(1)
        timer = null
        ref?.clear()
        ref = null
        ref = WeakReference(this)
        task = object : TimerTask() {
            override fun run() {
                // Runs on the timer's own thread and skips the tick once the player has been
                // cleared.
                if(mediaPlayer != null) {
                    val controllerRef = ref
                    if(controllerRef != null) {
                        val controller = controllerRef.get()
                        controller?.updateMediaSessionMetadata()
                    }
                }
            }
        }
        timer = Timer()
        // The first tick runs at once, and each later tick follows a period after the previous one
        // actually ran.
        timer!!.schedule(task, 0, period.toLong())
    }
}
