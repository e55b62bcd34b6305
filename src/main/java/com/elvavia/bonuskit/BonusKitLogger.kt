package com.elvavia.bonuskit

/**
 * Holds the READING_BONUS context name for the bonus logging extensions.
 */
class BonusKitLogger {
    companion object {
        const val ReadingBonus: String = "READING_BONUS"
    }
}
