/*
 * Records where the reader is: the shown pages, their labels, the reading mode and the article
 * entity, and compares two such snapshots. diff picks what changed based on the incoming state's
 * mode. In ARTICLE mode only the entity counts; in other modes the page lists are compared without
 * regard to order. equals and hashCode ignore pagesLabels, which only feeds the logger payload
 * along with the device orientation.
 */
package com.elvavia.pdfreader.core.model.reader

import android.content.res.Configuration
import android.content.res.Resources
import com.elvavia.pdfreader.core.InfosForLogger
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.model.xml.Entity

class ReaderState(
    var pages: List<Int> = listOf(),
    var pagesLabels: List<String> = listOf(),
    var mode: ModeType = ModeType.PDF,
    var entity: Entity? = null,
) {

    enum class StateDiffType {
        PAGE_INDEX, ENTITY, OTHER;
    }

    fun diff(state: ReaderState): StateDiffType {
        return when (state.mode) {
            ModeType.ARTICLE -> {
                if (state.entity != entity) {
                    StateDiffType.ENTITY
                } else {
                    StateDiffType.OTHER
                }
            }
            else -> {
                // This check ignores order and duplicates, so [3, 4] against [4, 3, 3] counts as
                // the same and gives OTHER.
                if (state.pages.sameElements(pages))
                    StateDiffType.OTHER
                else StateDiffType.PAGE_INDEX
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is ReaderState && this.pages == other.pages && this.mode == other.mode && this.entity == other.entity
    }

    override fun hashCode(): Int {
        // pagesLabels is left out, as equals leaves it out.
        var result = pages.hashCode()
        result += mode.hashCode()
        result += entity?.hashCode() ?: 0
        return result
    }

    fun infosForLogger(): InfosForLogger {
        return InfosForLogger(
            pagesLabels,
            mode,
            deviceOrientation(),
            entity = entity
        )
    }
}

fun <T> List<T>.sameElements(other: List<T>): Boolean {
    return this.containsAll(other) && other.containsAll(this)
}

fun deviceOrientation(): String {
    val configuration = Resources.getSystem().configuration
    // Any orientation that is not portrait yields "paysage", including an undefined one.
    return if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
        "portrait"
    } else {
        "paysage"
    }
}
