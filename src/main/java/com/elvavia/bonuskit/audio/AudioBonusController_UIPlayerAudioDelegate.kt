/*
 * Implements the UI player delegate on top of the shared transport controls and metadata, so each
 * command does nothing and each reading returns 0 while no controller or metadata exists.
 */
package com.elvavia.bonuskit.audio

import android.support.v4.media.MediaMetadataCompat
import com.elvavia.bonuskit.delegate.UIPlayerAudioDelegate

fun AudioBonusController.delegateUIPlayerImpl() = object : UIPlayerAudioDelegate {
    override fun play() {
        transporter()?.play()
    }

    override fun pause() {
        transporter()?.pause()
    }

    override fun prev10() {
        transporter()?.rewind()
    }

    override fun next10() {
        transporter()?.fastForward()
    }

    override fun seek(pos: Long) {
        transporter()?.seekTo(pos)
    }

    override fun currentTime(): Long {
        // Uses the same "CurrentPos" key that the metadata callback reports.
        return metaData()?.bundle?.getLong("CurrentPos") ?: 0L
    }

    override fun duration(): Long {
        return metaData()?.bundle?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0L
    }

    override fun state() = currentState

    override fun isContinuous(continuous: Boolean) {
        playInContinuous = continuous
    }
}
