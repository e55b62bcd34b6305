/*
 * Specialises the shared document model for DLY files. A document is built either from a server
 * JSON entry keyed by its issue_id, or from saved state. downloadDLY picks one of three
 * DlyDownloader set-ups from the class-wide preferedDownloadId, then hands the downloader to the
 * base class download routine. The target file is always named after uniqueId with a .dly suffix
 * under the shared documents root, and the base class then tracks progress and status through its
 * completion callback.
 */
package com.elvavia.datamanager

import com.elvavia.documentdownloader.DlyDownloader
import com.elvavia.documentdownloader.DocumentInformationType
import org.json.JSONObject
import java.net.URL

class DLYDocument : Document {

    /**
     * The whole server object becomes metadata, so the logistic_* keys read by downloadDLY come
     * from this same JSON.
     */
    constructor(serverJson: JSONObject, manager: CatalogManager) : super(serverJson.getInt("issue_id"), serverJson, manager)
    constructor(savedData: JSONObject,
                manager: CatalogManager,
                flags: Int) :
            super(savedData,
                    manager,
                    flags)

    /**
     * Only an exact DLYDocument matches, so a subclass or another Document type with the same
     * fields is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) { return false }
        if (other.javaClass == DLYDocument::class.java) {
            return fieldsEqual(other as DLYDocument)
        }
        return false
    }

    /**
     * Download the DLY document related to this instance, at specified service url, with specified token
     *
     * @param serviceUrl
     * @param token
     * @param mode option to apply to the dlytoxml converter
     * @return true if download start Asyncronously, false otherwise
     * @exception DocumentError when the document file path couldn't be made
     */
    fun downloadDLY(serviceUrl: URL, token: String, mode : DlyDownloader.Mode): Boolean {
        // yet downloading ?
        if (downloader != null) { return false }

        // make file path
        val documentsFolderRootPath = documentsFolderRootPath ?: throw DocumentError("Could not make file path. Field Document.documentsFolderRootPath is null")
        val filePath = "$documentsFolderRootPath/$uniqueId.dly"
        this.filePath = URL(filePath)

        val downloader =
                when (preferedDownloadId)
                {
                    PreferedDownloadId.Phenix -> {
                        DlyDownloader(
                                uniqueId.toString(),
                                DocumentInformationType.PhenixIssue,
                                token,
                                mode,
                                serviceUrl,
                                this.filePath!!)
                    }
                    PreferedDownloadId.Logistic -> {
                        // Without a logistic_doc_id the method returns false and no download
                        // starts; a present but non-numeric value makes getInt throw.
                        val logisticDocId = this.metadata?.let { if (it.has("logistic_doc_id")) {it.getInt("logistic_doc_id")} else null } ?: return false
                        val logisticPublicationId = this.metadata?.let { if (it.has("logistic_pub_id")) {it.getInt("logistic_pub_id")} else null }
                        // The service id prefers logistic_service_id and falls back to service_id,
                        // leaving null when neither key exists.
                        val logisticServiceId = this.metadata?.let {
                            when {
                                it.has("logistic_service_id") -> it.getString("logistic_service_id")
                                it.has("service_id") -> it.getString("service_id")
                                else -> null
                            }
                        }
                        DlyDownloader(
                                logisticDocId.toString(),
                                logisticPublicationId.toString(),
                                logisticServiceId,
                                token,
                                mode,
                                serviceUrl,
                                this.filePath!!)
                    }
                    PreferedDownloadId.LogisticDly -> {
                        val logisticDocId = this.metadata?.let { if (it.has("logistic_doc_id")) {it.getInt("logistic_doc_id")} else null } ?: return false
                        DlyDownloader(
                                logisticDocId.toString(),
                                token,
                                mode,
                                serviceUrl,
                                this.filePath!!)
                    }
                }

        // Returns false when the catalog manager refuses to move this document into the
        // downloading set, otherwise whatever the downloader's start reports.
        return download(downloader)
    }

    override fun hashCode(): Int {
        // Every DLYDocument shares one hash, which stays consistent with equals since equal
        // documents always have this class.
        return javaClass.hashCode()
    }

    companion object {
        /**
         * Shared by all DLYDocument instances, so changing it affects every later downloadDLY
         * call.
         */
        var preferedDownloadId: PreferedDownloadId = PreferedDownloadId.LogisticDly
    }
}
