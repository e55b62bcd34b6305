package com.elvavia.datamanager

import com.elvavia.documentdownloader.URLDownloader
import org.json.JSONObject
import java.net.URL

class URLDocument : Document {

    constructor(uniqueId: Int, metadata: JSONObject?, manager: CatalogManager) : super(uniqueId, metadata, manager)

    constructor(savedData: JSONObject,
                manager: CatalogManager,
                flags: Int) :
            super(savedData,
                    manager,
                    flags)

    override fun equals(other: Any?): Boolean {
        if (other == null) { return false }
        if (other.javaClass == URLDocument::class.java) {
            return fieldsEqual(other as URLDocument)
        }
        return false
    }

    /**
     * Download document related to passed url
     *
     * @param sourceUrl url of the document to download
     * @param fileExtension extension to add to local file when downloaded
     * @return true if download start Asyncronously, false otherwise
     * @exception DocumentError when:
     *  - extension param is empty
     *  - couldn't make Document path
     */
    fun downloadURL(sourceUrl: URL, fileExtension: String): Boolean {
        // While a download is running, this returns false and leaves filePath unchanged.
        if (this.downloader != null) { return false }

        // This throws before filePath changes, so an empty extension never yields a path ending in
        // ".".
        if (fileExtension.isEmpty()) { throw DocumentError("File extension is an empty String") }

        val documentsFolderRootPath = documentsFolderRootPath ?: throw DocumentError("Could not make file path. Field Document.documentsFolderRootPath is null")

        // set file path
        val filePath = "$documentsFolderRootPath/$uniqueId.$fileExtension"
        this.filePath = URL(filePath)

        return download(URLDownloader(sourceUrl, this.filePath!!))
    }

    /**
     * This class-wide hash is consistent with equals, since equal instances always share this
     * class.
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }
}
