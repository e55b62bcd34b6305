// Stand-in for PSPDFKit's com.pspdfkit.configuration.page.PageLayoutMode: single pages, two-page
// spreads, or spreads only when the view is wider than tall.
package com.pspdfkit.configuration.page

enum class PageLayoutMode { AUTO, SINGLE, DOUBLE }
