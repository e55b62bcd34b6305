// Stand-in for PSPDFKit's com.pspdfkit.configuration.page.PageFitMode.
package com.pspdfkit.configuration.page

enum class PageFitMode { FIT_TO_SCREEN, FIT_TO_WIDTH }
