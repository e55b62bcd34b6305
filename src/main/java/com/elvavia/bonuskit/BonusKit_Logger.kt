/*
 * Extensions that pass a label, or an empty one, to Logger.define under READING_BONUS.
 */
package com.elvavia.bonuskit

import com.elvavia.logger.Logger

fun Logger.Companion.defineBonusContext(bonus: Map<String, Any>) {
    define("BONUS_$bonus", BonusKitLogger.ReadingBonus)
}

fun Logger.Companion.closeBonusKit() {
    define("", BonusKitLogger.ReadingBonus)
}
