/*
 * Fullscreen-toggle callback, Serializable so it can travel in fragment arguments.
 */
package com.elvavia.bonuskit.link

import java.io.Serializable

interface OpenLinkDelegate : Serializable {
    fun toggleFullscreen()
}
