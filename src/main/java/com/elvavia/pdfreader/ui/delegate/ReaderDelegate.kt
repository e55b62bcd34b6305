package com.elvavia.pdfreader.ui.delegate

import android.net.Uri

/**
 * The app's side of a reading session: the document to open and what to do on leaving.
 */
interface ReaderDelegate {
    fun documentTitle(): String?
    fun exitReader()
    fun fileUrl(): Uri?
    fun handleUrl(url: String?): HandleWith
    fun onTipClicked(entityId: String, tip: String)
    fun openReaderWithRxe(): Boolean
}
