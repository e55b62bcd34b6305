/*
 * Provides bonus entries as string-keyed maps, previews as fragments by index (defaulting to -1),
 * and receives taps by index.
 */
package com.elvavia.bonuskit.delegate

import androidx.fragment.app.Fragment

interface BonusActivityDelegate {
    fun data(): List<Map<String, Any>>
    fun bonus(index: Int): Map<String, Any>
    fun bonusPreview(index: Int = -1): Fragment
    fun clickAt(index: Int)
}
