// Stand-in for PSPDFKit's com.pspdfkit.configuration.page.PageScrollDirection.
package com.pspdfkit.configuration.page

enum class PageScrollDirection { HORIZONTAL, VERTICAL }
