/*
 * Keeps a shared map of document id to current download step, and turns each downloader's state
 * into that step plus an analytics event. The context(downloader) function is the entry point: it
 * first builds and sends analytics for DlyDownloader instances, then maps the state to a step
 * through setDwlState. setDwlState updates the map under a lock and republishes the whole map on
 * every change. Ids come from per-type extension properties, and a missing id falls back to the
 * empty-string key.
 */
package com.elvavia.documentdownloader

import android.util.Log
import com.elvavia.logger.DataKey
import com.elvavia.logger.Logger

fun Logger.Companion.setDwlState(docId: String, step: DownloaderLogger.Step?) {
    // Fast path outside the lock: no change, no republish. Removing an id that is not in the map
    // also returns here, since both sides are null.
    if (DownloaderLogger.documents[docId] == step?.name) {
        return
    }

    synchronized(DownloaderLogger.documents) {
        if (step != null) {
            DownloaderLogger.documents[docId] = step.name
        } else {
            DownloaderLogger.documents.remove(docId)
        }
        // Passes the whole map's string form together with the label "IN_DOWNLOADING", so every
        // change republishes all tracked documents.
        define(DownloaderLogger.documents.toString(), "IN_DOWNLOADING")
    }
}

private val DlyDownloader.id: String
    get() = dlyInfo.id

private val URLDownloader.id: String?
    get() {
        return url?.let {
            val fileName = it.file
            // Keeps the text after the last '/', so "/docs/a.pdf" gives "a.pdf". With no '/',
            // lastIndexOf is -1 and the whole string is kept.
            fileName.substring(fileName.lastIndexOf('/') + 1)
        }
    }

private val DocumentDownloader.id: String?
    get() {
        return downloadedFilePath?.let {
            val fileName = it.file
            fileName.substring(fileName.lastIndexOf('/') + 1)
        }
    }

fun context(downloader: DocumentDownloader, step: DownloaderLogger.Step?) {
    // Each branch's smart cast selects the matching private extension: DlyDownloader uses its info
    // id, URLDownloader uses its source url, and anything else uses its downloaded file path.
    val id = when(downloader) {
        is DlyDownloader -> downloader.id
        is URLDownloader -> downloader.id
        else -> downloader.id
    }
    Logger.setDwlState(docId = id ?: "", step)
}

fun context(downloader: DocumentDownloader) {
    // Analytics runs before the step update and returns early for anything that is not a
    // DlyDownloader.
    Logger.analyticsData(downloader)

    val id = when(downloader) {
        is DlyDownloader -> downloader.id
        is URLDownloader -> downloader.id
        else -> downloader.id
    }
    when (downloader.state) {
        DocumentDownloader.State.NO_DOWNLOADING ->
            Logger.setDwlState(docId = id ?: "", DownloaderLogger.Step.GET_DWL_INFO)
        DocumentDownloader.State.IN_DOWNLOADING ->
            Logger.setDwlState(docId = id ?: "", DownloaderLogger.Step.DWL_FILE)
        // A finished or failed download is dropped from the map rather than given a final step.
        DocumentDownloader.State.HAS_BEEN_DOWNLOADED ->
            Logger.setDwlState(docId = id ?: "", null)
        DocumentDownloader.State.IN_ERROR -> {
            // Forwards the wrapped exception when there is one. Without one, an error is logged
            // only when the message is not the CANCELLED name, so a user cancel stays quiet.
            downloader.error?.originalException?.let {
                Logger.send(it)
            } ?: run {
                val cancelledStr = DownloaderError.DocumentDownloaderError.CANCELLED.name
                if (cancelledStr != downloader.error?.message) {
                    Logger.log(Log.ERROR, "Downloader state in error but no exception object")
                }
            }
            Logger.setDwlState(docId = id ?: "", null)
        }
        else -> {}
    }
}

fun Logger.Companion.analyticsData(downloader: DocumentDownloader) {
    if (downloader !is DlyDownloader) {
        return
    }

    // This is a when expression with no else, so a new DocumentInformationType value will not
    // compile until it gets a branch here. Example: id "42" with offer "7" gives
    // "download++42++7".
    val action = when(downloader.dlyInfo.type) {
        DocumentInformationType.LogisticienDocument -> "download++${downloader.dlyInfo.id}"
        DocumentInformationType.PhenixIssue -> "download_phenix++${downloader.dlyInfo.id}"
        DocumentInformationType.LogisticienDlyDocument -> "download++${downloader.dlyInfo.id}"
    }.let { actionStr ->
        downloader.offer?.let {
            "$actionStr++$it"
        } ?: actionStr
    }

    val actionNameValue = when (downloader.state) {
        DocumentDownloader.State.NO_DOWNLOADING -> {
            Pair("launched", null)
        }
        DocumentDownloader.State.HAS_BEEN_DOWNLOADED -> {
            Pair("success", null)
        }
        DocumentDownloader.State.IN_ERROR -> {
            // SERVER_CODE_ERROR reports the HTTP code, or 0 when there is none. Other unlisted
            // error codes, including CANCELLED, send no value.
            val value = when (downloader.error?.downloaderErrorCode()) {
                DownloaderError.DocumentDownloaderError.SERVER_CODE_ERROR -> downloader.error?.httpError() ?: 0
                DownloaderError.DocumentDownloaderError.BAD_MD5 -> 1030
                DownloaderError.DocumentDownloaderError.DRM_ERROR -> 1040
                DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION -> 1050
                else -> null
            }
            val name = if (downloader.error?.downloaderErrorCode() == DownloaderError.DocumentDownloaderError.CANCELLED) {
                "aborted"
            } else {
                "errorMsg"
            }
            Pair(name, value)
        }
        else -> return
    }

    val data = hashMapOf(
        DataKey.CATEGORY to "kiosk",
        DataKey.ACTION to action,
        DataKey.NAME to actionNameValue.first
    )

    // VALUE is added only when a code exists, and it is sent as a string.
    if (actionNameValue.second != null) {
        data[DataKey.VALUE] = actionNameValue.second.toString()
    }

    Log.d(this.javaClass.name,"Debug ANALYTIC DATA : $data")
    Logger.sendData(data)
    data.clear()
}
