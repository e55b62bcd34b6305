package com.elvavia.documentdownloader

/**
 * One step of a download. A step ends by starting the next one (DocumentDownloader.nextSequence)
 * or by putting the downloader in an end state.
 */
interface DocumentDownloaderSequence {
    fun downloadSequence()
}
