/*
 * Fetches a DLY document in three chained steps that DocumentDownloader runs in order. First an
 * HTTP request to the service returns JSON holding the archive url, its MD5 and a Base64 DRM
 * block. Next a SimpleFileDownloader stores the archive at downloadedFilePath. Last, the file's
 * MD5 is compared and the DRM block is applied through JNICore. Each step ends with nextSequence
 * or fail, and the last one ends with succeed. downloadInfo carries the service's answer from the
 * first step to the other two, while infoCall and simpleFileDownloader hold the transfers in
 * flight so that clearAttributes can stop them.
 */
package com.elvavia.documentdownloader

import android.util.Base64
import com.elvavia.adeliverycore.JNICore
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Downloads a DLY document from the service in three steps: ask the service for the download
 * ({"url", "md5", "drm"} for the document, the token sent as the mode says), download the archive
 * at url into downloadedFilePath, then check it (its MD5, then the DRM block applied to it).
 */
class DlyDownloader private constructor(
    val dlyInfo: DlyInfo,
    val offer: String?,
    private val publicationId: String?,
    private val token: String,
    private val mode: Mode,
    private val serviceUrl: URL,
    downloadedFilePath: URL
) : DocumentDownloader(downloadedFilePath) {

    /**
     * Chooses the header that carries the token: x-anonymous-token for ANONYMOUS, x-user-token for
     * SYNCHRONIZED.
     */
    enum class Mode {
        ANONYMOUS,
        SYNCHRONIZED
    }

    /**
     * type selects the URL form that downloadInformationUrl builds around id.
     */
    class DlyInfo(val id: String, val type: DocumentInformationType)

    /**
     * Takes any type and sends no publication or service query parameter.
     */
    constructor(id: String, type: DocumentInformationType, token: String, mode: Mode, serviceUrl: URL, downloadedFilePath: URL) :
            this(DlyInfo(id, type), null, null, token, mode, serviceUrl, downloadedFilePath)

    /**
     * Builds a LogisticienDocument download. The publication id is sent as the publication
     * parameter, and logisticServiceId, held in offer, is sent as service when it is not null.
     */
    constructor(logisticDocId: String, logisticPublicationId: String, logisticServiceId: String?, token: String, mode: Mode, serviceUrl: URL, downloadedFilePath: URL) :
            this(DlyInfo(logisticDocId, DocumentInformationType.LogisticienDocument), logisticServiceId, logisticPublicationId, token, mode, serviceUrl, downloadedFilePath)

    constructor(logisticDocId: String, token: String, mode: Mode, serviceUrl: URL, downloadedFilePath: URL) :
            this(DlyInfo(logisticDocId, DocumentInformationType.LogisticienDlyDocument), null, null, token, mode, serviceUrl, downloadedFilePath)

    /* the service's answer to the first step */
    private var downloadInfo: JSONObject? = null

    /**
     * The pending request of GetDownloadInformation, kept so that clearAttributes can cancel it.
     */
    private var infoCall: Call? = null

    /**
     * The order is required, because DownloadFile and CheckFile both read downloadInfo, and only
     * GetDownloadInformation sets it.
     */
    override fun defineOrderingDownloadSequence() {
        orderingDownloadClosure.add(GetDownloadInformation())
        orderingDownloadClosure.add(DownloadFile())
        orderingDownloadClosure.add(CheckFile())
    }

    /**
     * Runs before each start and on cancel or deinit. A cancelled info call stays silent in
     * onFailure, and deinit of the file downloader stops its reports and its copy loop.
     */
    override fun clearAttributes() {
        infoCall?.cancel()
        infoCall = null
        simpleFileDownloader?.deinit()
        simpleFileDownloader = null
    }

    /** The service's address of the download of this document. */
    private fun downloadInformationUrl(): String {
        // Trailing slashes are trimmed, so a base with or without a final slash gives the same
        // path, for example base/documents/42/download.
        val base = serviceUrl.toString().trimEnd('/')
        return when (dlyInfo.type) {
            DocumentInformationType.PhenixIssue -> "$base/issues/${dlyInfo.id}/download"
            DocumentInformationType.LogisticienDlyDocument -> "$base/documents/${dlyInfo.id}/download"
            DocumentInformationType.LogisticienDocument -> "$base/documents/${dlyInfo.id}/download".toHttpUrl().newBuilder()
                .addQueryParameter("publication", publicationId)
                .apply { offer?.let { addQueryParameter("service", it) } }
                .build().toString()
        }
    }

    //region Sequences
    inner class GetDownloadInformation : DocumentDownloaderSequence {
        override fun downloadSequence() {
            val builder = okhttp3.Request.Builder().url(downloadInformationUrl())
            when (mode) {
                Mode.ANONYMOUS -> builder.header("x-anonymous-token", token)
                Mode.SYNCHRONIZED -> builder.header("x-user-token", token)
            }
            // enqueue runs the callbacks on OkHttp's threads, so the following steps start on
            // those threads as well.
            val call = SimpleFileDownloader.client.newCall(builder.build())
            infoCall = call
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A call cancelled by clearAttributes is not reported here; cancel has already
                    // reported CANCELLED.
                    if (!call.isCanceled()) fail(DownloaderError(DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION, null, e))
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response before fail or nextSequence runs, so the next step
                    // never starts with this body still open.
                    val error = response.use {
                        if (!it.isSuccessful) {
                            DownloaderError(DownloaderError.DocumentDownloaderError.SERVER_CODE_ERROR, it.code)
                        } else try {
                            // A missing body or text that is not JSON lands in the catch and
                            // becomes OTHER_EXCEPTION.
                            downloadInfo = JSONObject(it.body!!.string())
                            null
                        } catch (e: Exception) {
                            DownloaderError(DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION, null, e)
                        }
                    }
                    if (error != null) fail(error) else nextSequence()
                }
            })
        }
    }

    inner class DownloadFile : DocumentDownloaderSequence {
        override fun downloadSequence() {
            state = State.IN_DOWNLOADING
            context(this@DlyDownloader)
            val downloader = try {
                // A missing url key, or a value that is not a valid URL, fails the download before
                // any transfer starts.
                SimpleFileDownloader(URL(downloadInfo!!.getString("url")), downloadedFilePath)
            } catch (e: Exception) {
                return fail(DownloaderError(DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION, null, e))
            }
            simpleFileDownloader = downloader
            // Each chunk sets progress, and setting progress reports to the completion.
            downloader.progressCallback = { received, total -> progress = Progress(received, total) }
            downloader.callbackCompletion = object : Request.RequestCallCompletion {
                override fun onCompletion(error: DownloaderError?) {
                    if (error != null) fail(error) else nextSequence()
                }
            }
            downloader.start()
        }
    }

    inner class CheckFile : DocumentDownloaderSequence {
        override fun downloadSequence() {
            state = State.CHECKING_VALIDITY
            context(this@DlyDownloader)
            val info = downloadInfo!!
            val path = File(downloadedFilePath.toURI()).path
            try {
                // The MD5 from JNICore is turned into a string and compared with the service's md5
                // without regard to case. A mismatch deletes the file, so no bad archive is left
                // at downloadedFilePath.
                if (!String(JNICore.fileMd5(path)).equals(info.getString("md5"), ignoreCase = true)) {
                    File(path).delete()
                    return fail(DownloaderError(DownloaderError.DocumentDownloaderError.BAD_MD5))
                }
                // A drm value that is not valid Base64 throws here, and the catch below turns it
                // into OTHER_EXCEPTION.
                val drmBlock = Base64.decode(info.getString("drm"), Base64.DEFAULT)
                // The decoded block and its length go to JNICore together with a .tmp path next to
                // the file. A false result deletes the downloaded file.
                if (!JNICore.applyDRMblock(path, drmBlock, drmBlock.size, "$path.tmp")) {
                    File(path).delete()
                    return fail(DownloaderError(DownloaderError.DocumentDownloaderError.DRM_ERROR))
                }
            } catch (e: Exception) {
                return fail(DownloaderError(DownloaderError.DocumentDownloaderError.OTHER_EXCEPTION, null, e))
            }
            // This is reached only after both checks pass; it moves the state to
            // HAS_BEEN_DOWNLOADED.
            succeed()
        }
    }
    // endregion
}
