/*
 * Player operations used by the audio fragment: a state code, playback controls, and seeking and
 * times in milliseconds.
 */
package com.elvavia.bonuskit.delegate

interface UIPlayerAudioDelegate {
    fun state(): Int
    fun play()
    fun pause()
    fun isContinuous(continuous: Boolean)
    fun prev10()
    fun next10()
    fun currentTime(): Long
    fun duration(): Long
    fun seek(pos: Long)
}
