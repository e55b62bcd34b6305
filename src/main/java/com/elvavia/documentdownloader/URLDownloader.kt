/*
 * Downloads a single file from a URL into the downloader's target path. It does this by
 * registering one sequence step that drives a SimpleFileDownloader. The step moves the state to
 * IN_DOWNLOADING, and the completion callback later sets IN_ERROR with the error or
 * HAS_BEEN_DOWNLOADED. Each change is reported through context().
 */
package com.elvavia.documentdownloader

import java.net.URL

class URLDownloader(val url: URL,
                    downloadedFilePath: URL
) : DocumentDownloader(downloadedFilePath) {

    override fun defineOrderingDownloadSequence() {
        // Only one step is registered, so this download has no info-fetching phase.
        orderingDownloadClosure.add(URLDownloadFile())
    }

    override fun clearAttributes() {
        simpleFileDownloader?.deinit()
        simpleFileDownloader = null
    }

    //region Sequences
    inner class URLDownloadFile : DocumentDownloaderSequence {
        override fun downloadSequence() {
            this@URLDownloader.state = State.IN_DOWNLOADING

            simpleFileDownloader = SimpleFileDownloader(this@URLDownloader.url, downloadedFilePath)
            // The callback is attached before start() so that a completion reported once start
            // runs reaches it.
            simpleFileDownloader!!.callbackCompletion = object : Request.RequestCallCompletion {
                override fun onCompletion(error: DownloaderError?) {
                    if (error != null) {
                        this@URLDownloader.error = error
                        this@URLDownloader.state = State.IN_ERROR
                    } else {
                        this@URLDownloader.state = State.HAS_BEEN_DOWNLOADED
                    }
                    context(this@URLDownloader)
                }
            }
            simpleFileDownloader?.start()
            // Reports the IN_DOWNLOADING state, which maps to the DWL_FILE step, right after the
            // transfer is launched.
            context(this@URLDownloader)
        }
    }
    // endregion
}
