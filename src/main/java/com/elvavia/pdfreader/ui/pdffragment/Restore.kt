package com.elvavia.pdfreader.ui.pdffragment

/**
 * Whether a document opens again at the page last viewed.
 */
object Restore {
    var restoreLastViewedPage: Boolean = true
}
