/*
 * Builds the PSPDFKit PdfConfiguration for PDFFragment from stored preferences. The layout, scroll
 * direction, scroll mode and theme helpers each read one string key from ReaderUtils.prefs and map
 * it to an enum, returning a default when the fragment has no context. fitMode and pagePadding
 * derive their values from the layout mode, device type and orientation. pdfConfiguration combines
 * all of these with fixed read-only options.
 */
package com.elvavia.pdfreader.ui.pdffragment

import android.content.res.Configuration
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.ReaderUtils
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.page.PageFitMode
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode
import com.pspdfkit.configuration.theming.ThemeMode

private fun PDFFragment.pagePadding() : Int {
    val orientation = resources.configuration.orientation
    // Padding is 0 only for AUTO or SINGLE layout on a phone or in portrait; e.g. AUTO on a tablet
    // in landscape gives 16, and DOUBLE always gives 16.
    if ((pageLayoutMode()==PageLayoutMode.AUTO || pageLayoutMode()==PageLayoutMode.SINGLE) &&
               (resources.getBoolean(R.bool.pdfreader_is_smart_phone)||orientation==Configuration.ORIENTATION_PORTRAIT)) {
        return 0
    } else {
        return 16
    }
}

fun PDFFragment.fitMode() : PageFitMode {
    val context = context ?: return PageFitMode.FIT_TO_SCREEN

    // Double layout always fits the whole page; otherwise phones fit to width and larger devices
    // fit to screen.
    if (pageLayoutMode() == PageLayoutMode.DOUBLE) {
        return PageFitMode.FIT_TO_SCREEN
    } else {
        return if (context.resources.getBoolean(R.bool.pdfreader_is_smart_phone)) {
            PageFitMode.FIT_TO_WIDTH
        } else {
            PageFitMode.FIT_TO_SCREEN
        }
    }
}

fun PDFFragment.pageLayoutMode() : PageLayoutMode {
    val context = this.context ?: return PageLayoutMode.AUTO
    val layoutModeString  = ReaderUtils.prefs(context).getString("LAYOUT_MODE", "AUTO")
    // Any value other than "SINGLE" or "DOUBLE", including an unexpected string, maps to AUTO.
    when (layoutModeString) {
        "SINGLE" -> return PageLayoutMode.SINGLE
        "DOUBLE" -> return PageLayoutMode.DOUBLE
        else -> return PageLayoutMode.AUTO
    }
}

fun PDFFragment.pageScrollDirection() : PageScrollDirection {
    val context = this.context ?: return  PageScrollDirection.HORIZONTAL
    val scrollDirectionString  = ReaderUtils.prefs(context).getString("SCROLL_DIRECTION", "HORIZONTAL")
    // Only the exact string "HORIZONTAL" gives horizontal; any other stored value, such as a
    // misspelling, gives VERTICAL.
    return if (scrollDirectionString == "HORIZONTAL") {
        PageScrollDirection.HORIZONTAL
    } else {
        PageScrollDirection.VERTICAL
    }
}

fun PDFFragment.pageScrollMode() : PageScrollMode {
    val context = this.context ?: return  PageScrollMode.PER_PAGE
    val scrollModeString  = ReaderUtils.prefs(context).getString("SCROLL_MODE", "PER_PAGE")
    // Only "CONTINUOUS" enables continuous scrolling; everything else falls back to per-page.
    return if (scrollModeString == "CONTINUOUS") {
        PageScrollMode.CONTINUOUS
    } else {
        PageScrollMode.PER_PAGE
    }
}

fun PDFFragment.pdfConfiguration() : PdfConfiguration {
    // Night theme is applied by inverting page colors rather than by a separate renderer setting.
    val isNight = themeMode() == ThemeMode.NIGHT

    // Besides the preference-driven values, the builder turns off copy-paste, annotation and form
    // editing, text selection, autosave and edge-tap scrolling, and takes the last-viewed-page
    // restore flag from Restore.
    val builder =
        PdfConfiguration.Builder()
            .scrollDirection(pageScrollDirection())
            .layoutMode(pageLayoutMode())
            .invertColors(isNight)
            .scrollMode(pageScrollMode())
            .fitMode(fitMode())
            .disableCopyPaste()
            .automaticallyGenerateLinks(true)
            .disableAnnotationEditing()
            .disableFormEditing()
            .disableAnnotationRotation()
            .textSelectionEnabled(false)
            .firstPageAlwaysSingle(true)
            .autosaveEnabled(false)
            .restoreLastViewedPage(Restore.restoreLastViewedPage)
            .scrollOnEdgeTapEnabled(false)
            .pagePadding(pagePadding())

    return  builder.build()
}

fun PDFFragment.themeMode() : ThemeMode{
    val context = this.context ?: return ThemeMode.DEFAULT
    val themeModeString  = ReaderUtils.prefs(context).getString("THEME_MODE", "DEFAULT")
    return if (themeModeString == "NIGHT") {
        ThemeMode.NIGHT
    } else {
        ThemeMode.DEFAULT
    }
}
