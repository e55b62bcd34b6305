// Stand-in for PSPDFKit's com.pspdfkit.configuration.PdfConfiguration and its Builder: the
// settings the reader gives the PDF view. The stand-in view (com.pspdfkit.ui.PdfView) draws no
// page, so it uses only the layout mode, firstPageAlwaysSingle and restoreLastViewedPage; the
// builder takes the other settings and drops them.
package com.pspdfkit.configuration

import com.pspdfkit.configuration.page.PageFitMode
import com.pspdfkit.configuration.page.PageLayoutMode
import com.pspdfkit.configuration.page.PageScrollDirection
import com.pspdfkit.configuration.page.PageScrollMode

class PdfConfiguration private constructor(
    val layoutMode: PageLayoutMode,
    val isFirstPageAlwaysSingle: Boolean,
    val isLastViewedPageRestorationEnabled: Boolean,
) {

    class Builder {
        private var layoutMode = PageLayoutMode.AUTO
        private var firstPageAlwaysSingle = false
        private var restoreLastViewedPage = false

        fun layoutMode(value: PageLayoutMode) = apply { layoutMode = value }
        fun firstPageAlwaysSingle(value: Boolean) = apply { firstPageAlwaysSingle = value }
        fun restoreLastViewedPage(value: Boolean) = apply { restoreLastViewedPage = value }

        fun scrollDirection(@Suppress("UNUSED_PARAMETER") value: PageScrollDirection) = this
        fun invertColors(@Suppress("UNUSED_PARAMETER") value: Boolean) = this
        fun scrollMode(@Suppress("UNUSED_PARAMETER") value: PageScrollMode) = this
        fun fitMode(@Suppress("UNUSED_PARAMETER") value: PageFitMode) = this
        fun disableCopyPaste() = this
        fun automaticallyGenerateLinks(@Suppress("UNUSED_PARAMETER") value: Boolean) = this
        fun disableAnnotationEditing() = this
        fun disableFormEditing() = this
        fun disableAnnotationRotation() = this
        fun textSelectionEnabled(@Suppress("UNUSED_PARAMETER") value: Boolean) = this
        fun autosaveEnabled(@Suppress("UNUSED_PARAMETER") value: Boolean) = this
        fun scrollOnEdgeTapEnabled(@Suppress("UNUSED_PARAMETER") value: Boolean) = this
        fun pagePadding(@Suppress("UNUSED_PARAMETER") value: Int) = this

        fun build() = PdfConfiguration(layoutMode, firstPageAlwaysSingle, restoreLastViewedPage)
    }
}
