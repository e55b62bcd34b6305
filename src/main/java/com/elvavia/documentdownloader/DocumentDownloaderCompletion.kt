package com.elvavia.documentdownloader

/**
 * Told of every state or progress change of the downloader it is given to.
 */
interface DocumentDownloaderCompletion {
    fun downloadProgressCompletion(documentDownloader: DocumentDownloader)
}
