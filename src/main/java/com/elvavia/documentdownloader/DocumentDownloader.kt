package com.elvavia.documentdownloader

import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.exceptions.DeviceIdentifierException
import org.json.JSONException
import java.net.URL

/**
 * Downloads one document into downloadedFilePath by running, in order, the steps a subclass puts
 * in orderingDownloadClosure. Every change of state or progress is told to the completion given
 * through setDownloadProgressCompletion.
 */
abstract class DocumentDownloader(val downloadedFilePath: URL) {

    enum class State {
        NO_DOWNLOADING,
        IN_DOWNLOADING,
        CHECKING_VALIDITY,
        HAS_BEEN_DOWNLOADED,
        IN_ERROR
    }

    /**
     * Bytes received out of the total (-1 when the total is unknown); progress() in percent.
     */
    class Progress(val received: Long, val total: Long) {
        fun progress(): Int = if (total > 0) (received * 100 / total).toInt() else 0
    }

    @Volatile
    private var completion: DocumentDownloaderCompletion? = null

    @Volatile
    var state: State = State.NO_DOWNLOADING
        protected set(value) {
            field = value
            completion?.downloadProgressCompletion(this)
        }

    @Volatile
    var progress: Progress? = null
        protected set(value) {
            field = value
            completion?.downloadProgressCompletion(this)
        }

    @Volatile
    var error: DownloaderError? = null
        protected set

    protected var simpleFileDownloader: SimpleFileDownloader? = null

    val orderingDownloadClosure: MutableList<DocumentDownloaderSequence> = mutableListOf()

    private var nextSequenceIndex = 0

    /* started and not ended (success, error or cancel) nor released */
    @Volatile
    private var running = false

    /** Puts the steps of the download in orderingDownloadClosure. */
    protected abstract fun defineOrderingDownloadSequence()

    /** Releases what the steps made, ending any transfer still running. */
    protected abstract fun clearAttributes()

    fun setDownloadProgressCompletion(completion: DocumentDownloaderCompletion?) {
        this.completion = completion
    }

    /**
     * Starts the steps from the first; false while a download is already running.
     */
    fun start(): Boolean {
        synchronized(this) {
            if (running && state != State.HAS_BEEN_DOWNLOADED && state != State.IN_ERROR) return false
            running = true
            clearAttributes()
            error = null
            orderingDownloadClosure.clear()
            defineOrderingDownloadSequence()
            nextSequenceIndex = 0
        }
        progress = null
        state = State.NO_DOWNLOADING
        context(this)
        nextSequence()
        return true
    }

    /**
     * Runs the next step, unless the download has ended (error, cancel or all steps done).
     */
    protected fun nextSequence() {
        val sequence = synchronized(this) {
            if (!running || error != null || nextSequenceIndex >= orderingDownloadClosure.size) return
            orderingDownloadClosure[nextSequenceIndex++]
        }
        sequence.downloadSequence()
    }

    /** Ends the download in error: the state becomes IN_ERROR and is reported. */
    protected fun fail(downloaderError: DownloaderError) {
        synchronized(this) {
            if (!running || error != null) return
            running = false
            error = downloaderError
        }
        state = State.IN_ERROR
        context(this)
    }

    /** Ends the download with success: the state becomes HAS_BEEN_DOWNLOADED and is reported. */
    protected fun succeed() {
        synchronized(this) {
            if (!running || error != null) return
            running = false
        }
        state = State.HAS_BEEN_DOWNLOADED
        context(this)
    }

    /** A download can be cancelled until its file is being checked. */
    fun cancellable(): Boolean =
        running && error == null && (state == State.NO_DOWNLOADING || state == State.IN_DOWNLOADING)

    fun cancel() {
        if (!cancellable()) return
        clearAttributes()
        fail(DownloaderError(DownloaderError.DocumentDownloaderError.CANCELLED))
    }

    /** Releases the downloader: its transfer is ended and nothing more is reported. */
    fun deinit() {
        completion = null
        synchronized(this) { running = false }
        clearAttributes()
    }

    companion object {
        @Throws(DeviceIdentifierException::class, JSONException::class)
        fun deviceToken(deviceId: String?): String = JNICore.deviceToken(deviceId)
    }
}
