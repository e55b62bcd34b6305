/*
 * Narrows a generic bonus controller to audio bonuses and drives their playback. initBonuses
 * stores a cover and callback, then hands off to the base setup, whose parse hook keeps only audio
 * types. initAudio loads the track at a position from the archive into the media player, and
 * runAudio or clickAt then start it. currentState is shared state: every assignment notifies the
 * delegate, and release and removeRemotes free the media first.
 */
package com.elvavia.bonuskit.audio

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat

import androidx.fragment.app.Fragment

import com.elvavia.bonuskit.BonusController
import com.elvavia.bonuskit.defineBonusContext
import com.elvavia.bonuskit.BonusType
import com.elvavia.bonuskit.delegate.UIPlayerAudioDelegate
import com.elvavia.logger.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AudioBonusController: BonusController() {

    internal var closure: ((Long, Map<String, Any>) -> Unit)? = null
    private var cover: Bitmap? = null

    /**
     * Each assignment calls the delegate's playingChange, even when the new value equals the old
     * one.
     */
    var currentState: Int = PlaybackStateCompat.STATE_NONE
        set(value) {
            field = value
            delegate?.get()?.playingChange()
        }

    /**
     * Sent as "continuous" both in the activity intent and in the preview fragment's arguments.
     */
    internal var playInContinuous = true

    var playerAudioDelegate: UIPlayerAudioDelegate = delegateUIPlayerImpl()

    fun initBonuses(list: ArrayList<Map<String, Any>>, archiveUri: Uri, startAt: Int = 0, cover: Bitmap? = null, closure : ((Long, Map<String, Any>) -> Unit)? = null) {
        this.closure = closure
        this.cover = cover
        super.initBonuses(list, archiveUri, startAt)
    }

    override fun release() {
        releaseMedia()
        currentState = PlaybackStateCompat.STATE_NONE
        cover = null
        closure = null
        super.release()
    }

    // Keeps only the audio-capable bonuses (play audio, follow text, podcast)
    override fun parse(list: ArrayList<Map<String, Any>>) {
        super.parse(list)
        // An empty list leaves bonuses and allBonuses as the base parse set them.
        if (list.isNotEmpty()) {
            val mBonuses = arrayListOf<Map<String, Any>>()
            list.forEach {
                val playAudio = BonusType.PLAYAUDIO.name.lowercase()
                val followText = BonusType.FOLLOWTEXT.name.lowercase()
                val podCast = BonusType.PODCAST.name.lowercase()
                // A map with type "podcast" is kept. A map with no "type" key compares as null and
                // is dropped.
                if (playAudio == it["type"] || followText == it["type"] || podCast == it["type"]) {
                    mBonuses.add(it)
                }
            }
            bonuses = mBonuses
            allBonuses = mBonuses
        }
    }

    override fun openBonusActivity() {
        bonusIntent.putExtra("continuous", playInContinuous)
        super.openBonusActivity()
        // STATE_NONE means nothing is loaded, so reopening the activity keeps the current track
        // instead of restarting it.
        if (currentState == PlaybackStateCompat.STATE_NONE) {
            initAudio(currentPosition)
        }
    }

    override fun removeRemotes() {
        releaseMedia()
        super.removeRemotes()
    }

    fun initAudio(position: Int = 0) {
        // Any previous media is released before the position changes.
        releaseMedia()
        if (bonuses.isNotEmpty()) {
            currentPosition = position
            val item = bonus(position)
            Logger.defineBonusContext(item)
            // A missing or wrongly typed src, path, type or title returns silently with the media
            // already released, so no track is loaded.
            val src = item["src"] as? String ?: return
            val path = item["path"] as? String ?: return
            if(item["type"] !is String) return
            val title = item["title"] as? String ?: return
            val file = getFileFromArchive(path, src)
            // A missing file tears down the whole controller. release also clears cover and
            // closure and resets the state to STATE_NONE.
            if (file == null) {
                releaseMedia()
                release()
                return
            }
            initAudioMediaPlayer(file, title)
            delegate?.get()?.current(item)
        }
    }

    private fun addAudioPreview(): UIPlayerAudioFragment {
        val audioFragment = UIPlayerAudioFragment()
        val args = Bundle()
        args.putBoolean("continuous", playInContinuous)
        audioFragment.arguments = args
        audioFragment.delegate = playerAudioDelegate
        // The index is ignored, so every preview gets the same kind of fragment, and the cover is
        // pushed to the activity if one exists.
        bonusActivity?.cover = cover
        return audioFragment
    }

    override fun bonusPreview(index: Int): Fragment = addAudioPreview()

    override fun clickAt(index: Int) {
        super.clickAt(index)
        runAudio()
    }

    fun runAudio() {
        initAudio(currentPosition)
        // Play starts on the main thread 200 ms after loading, in GlobalScope, so it is not
        // cancelled with the controller.
        GlobalScope.launch(Dispatchers.Main) {
            delay(200)
            playerAudioDelegate.play()
        }
    }
}
