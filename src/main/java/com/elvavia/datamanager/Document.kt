/*
 * Models a catalog document whose lifecycle is driven by one float status. download first asks the
 * CatalogManager to move the document into its downloading set, then registers this object as the
 * downloader's completion and starts it. Each callback maps the downloader state onto statusValue,
 * and every actual change of that value notifies the manager's observers. toJson and the
 * three-argument constructor round-trip the persisted fields, and jsonObjectEqual gives a
 * type-strict deep comparison of metadata for equality.
 */
package com.elvavia.datamanager

import com.elvavia.documentdownloader.DocumentDownloader
import com.elvavia.documentdownloader.DocumentDownloaderCompletion
import com.elvavia.documentdownloader.DownloaderError
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import kotlin.properties.Delegates

open class Document(
        val uniqueId: Int,
        var metadata: JSONObject?,
        manager: CatalogManager): DocumentDownloaderCompletion {

    val catalogManager: CatalogManager = manager

    /**
     * Restores a document written by toJson; the flags argument is ignored.
     */
    constructor(savedData: JSONObject, manager: CatalogManager, @Suppress("UNUSED_PARAMETER") flags: Int):
            this(savedData.getInt(KEY_UNIQUE_ID),
                    savedData.optJSONObject(KEY_METADATA),
                    manager) {
        val savedStatusValue = savedData.getString(KEY_STATUS_VALUE)
        // The status is saved as text such as "2.0" and parsed back here; any value other than the
        // initial 0.0 fires an observer notification through the delegate.
        this.statusValue = savedStatusValue.toFloat()
        this.pageReading = savedData.getInt(KEY_PAGE_READING)
        if (savedData.has(KEY_FILE_PATH)) {
            this.filePath = URL(savedData.getString(KEY_FILE_PATH))
        }
        // A restored document whose file is gone or whose status was not 2.0 is reset to 0.0 here,
        // since no downloader exists yet.
        this.checkReadable()
    }

    /**
     * Contain the current reading progress, default 1
     * may be use to stock last page readed
     */
    var pageReading: Int = 1

    /**
     * Current status value of this document
     * < 0 indicate some error
     * Between 0 and 1 indicate a document in downloading
     * 1.5 indicate a downloaded document being checked
     * 2 mean document is readable
     */
    var statusValue: Float by Delegates.observable(0.0F) { _, old, new ->
        if (old != new) {
            // Assigning the same value again does not notify, so repeated reports of one
            // percentage stay silent.
            this.notifyStatusChanged()
        }
    }
        internal set

    /**
     * Downloader instance used to download this document, null if not in downloading
     */
    var downloader: DocumentDownloader? = null
        protected set

    /**
     * File path of local document, if null, document is not readable
     */
    var filePath: URL? = null
        protected set

    fun checkReadable(): Boolean {
        /*
            readable when not downloading, local file exists and status is 2.0,
            otherwise a non downloading document gets its status reset to 0.0
         */
        if (this.downloader == null) {
            // All three conditions must hold: a file on disk with status 1.5 is reported
            // unreadable and its status is reset.
            if (this.filePath != null && File(this.filePath!!.toURI()).exists() && this.statusValue == 2.0f) {
                return true
            }
            this.statusValue = 0.0f
        }

        return false
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) { return false }
        // Compares runtime classes, so a plain Document never equals a DLYDocument even with
        // identical fields.
        if (other.javaClass == javaClass) {
            return fieldsEqual(other as Document)
        }
        return false
    }

    protected fun fieldsEqual(other: Document): Boolean {
        return uniqueId == other.uniqueId &&
                jsonObjectEqual(this.metadata, other.metadata) &&
                statusValue == other.statusValue &&
                filePath == other.filePath &&
                pageReading == other.pageReading
    }

    open fun toJson(): JSONObject {
        val json = JSONObject()
        // This records the runtime class name, e.g. com.elvavia.datamanager.URLDocument.
        json.put(KEY_CLASS, javaClass.name)
        json.put(KEY_UNIQUE_ID, uniqueId)
        if (metadata != null) { json.put(KEY_METADATA, metadata) }
        // Stored as a string, matching the getString and toFloat read in the restoring
        // constructor.
        json.put(KEY_STATUS_VALUE, "$statusValue")
        json.put(KEY_PAGE_READING, pageReading)
        if (filePath != null) { json.put(KEY_FILE_PATH, filePath.toString()) }
        return json
    }

    internal fun notifyStatusChanged() {
        catalogManager.notifyObservers(this@Document)
    }

    /*
        Download manager
     */
    protected fun download(newDownloader: DocumentDownloader): Boolean {
        // If the manager refuses, no downloader is attached and false is returned.
        if (catalogManager.moveToInDownloading(this@Document)) {
            this.downloader = newDownloader
            // The completion is registered before start so that progress callbacks from the first
            // moment reach this document.
            newDownloader.setDownloadProgressCompletion(this@Document)
            return newDownloader.start()
        }
        return false
    }

    override fun downloadProgressCompletion(documentDownloader: DocumentDownloader) {
        when (documentDownloader.state) {
            DocumentDownloader.State.NO_DOWNLOADING ->
                statusValue = 0.0f
            DocumentDownloader.State.IN_DOWNLOADING -> {
                val progress = documentDownloader.progress?.progress() ?: 0
                if ((documentDownloader.progress) != null) {
                    // Progress is read as a percentage: 45 becomes a status of 0.45.
                    statusValue = progress / 100.0f
                }
            }
            DocumentDownloader.State.CHECKING_VALIDITY ->
                statusValue = 1.5f
            DocumentDownloader.State.HAS_BEEN_DOWNLOADED -> {
                // The downloader is dropped before the status becomes 2.0, so observers notified
                // by that change already see a document that checkReadable accepts, provided the
                // file exists.
                clearDownloader()
                statusValue = 2.0f
                catalogManager.moveToLocal(this@Document)
            }
            DocumentDownloader.State.IN_ERROR -> {
                val error = documentDownloader.error!!
                // A cancellation resets the document to 0.0 and takes it out of the downloading
                // set. Any other error leaves status -1 and keeps the downloader, which
                // cancelDownload later clears.
                statusValue = when (error.downloaderErrorCode()) {
                    DownloaderError.DocumentDownloaderError.CANCELLED -> {
                        clearDownloader()
                        0.0f
                    }
                    else -> -1.0f
                }
                if (statusValue == 0.0f) {
                    catalogManager.removeFromDownloading(this@Document)
                }
            }
            else -> {}
        }

    }

    private fun clearDownloader() {
        downloader!!.deinit()
        downloader = null
    }

    fun cancelDownload(): Boolean {
        // A failed download is cleaned up at once. A running one is only asked to cancel, and its
        // cleanup then depends on a CANCELLED error reaching downloadProgressCompletion.
        if (downloader != null && downloader!!.error != null) {
            clearDownloader()
            statusValue = 0.0f
            catalogManager.removeFromDownloading(this@Document)
            return true
        }
        if (downloader != null && downloader!!.cancellable()) {
            downloader!!.cancel()
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        // Only fields that equals compares, so equal documents hash alike.
        var result = uniqueId
        // Uses the usual 31 multiplier: uniqueId 3, no file path and page 1 give (31*3+0)*31+1 =
        // 2884.
        result = 31 * result + (filePath?.hashCode() ?: 0)
        result = 31 * result + pageReading
        return result
    }

    companion object {

        /**
         * Keys for JSON recreation
         */
        internal const val KEY_CLASS = "class"
        internal const val KEY_UNIQUE_ID = "uniqueId"
        internal const val KEY_METADATA = "metadata"
        internal const val KEY_STATUS_VALUE = "statusValue"
        internal const val KEY_FILE_PATH = "filePath"
        internal const val KEY_PAGE_READING = "pageReading"

        /**
         * Root path of documents
         */
        var documentsFolderRootPath: String? = null

        fun jsonObjectEqual(json1: JSONObject?, json2: JSONObject?): Boolean {
            // Covers both arguments being null or already equal; otherwise the objects are
            // compared key by key.
            if (json1 == json2) { return true }
            if (json1 == null) { return false }
            if (json2 == null) { return false }
            // With equal key counts, finding every key of json1 in json2 with an equal value is
            // enough for both to match.
            if (json1.length() != json2.length()) { return false }

            val keys = json1.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (!valueEqual(json1[key], json2.opt(key))) {
                    return false
                }
            }
            return true
        }

        /**
         * Number types must match exactly, so Int 1 versus Long 1, or Int 1 versus Double 1.0,
         * compare unequal, and any type not listed falls to false.
         */
        private fun valueEqual(value1: Any, value2: Any?): Boolean {
            return when {
                value1 is Int && value2 is Int -> value1 == value2
                value1 is Boolean && value2 is Boolean -> value1 == value2
                value1 is Double && value2 is Double -> value1 == value2
                value1 is Long && value2 is Long -> value1 == value2
                value1 is String && value2 is String -> value1 == value2
                value1 is JSONObject && value2 is JSONObject -> jsonObjectEqual(value1, value2)
                value1 is JSONArray && value2 is JSONArray -> {
                    if (value1.length() != value2.length()) { false } else {
                        for (i in 0 until value1.length()) { if (!valueEqual(value1[i], value2[i])) { return false } }
                        true
                    }
                }
                else -> false
            }
        }
    }

    /**
     * Extends Error rather than Exception, so a catch of Exception does not stop it.
     */
    class DocumentError(message: String) : Error(message)
}
