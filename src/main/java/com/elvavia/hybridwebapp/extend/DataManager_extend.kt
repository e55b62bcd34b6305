/*
 * Adds JSON parsing, token-based downloading and cover caching to the data manager's documents.
 * get moves the fields of a one-entry issues_data wrapper up into the top-level object before
 * building a document. Covers are cached as <uniqueId>.jpg in the documents root folder.
 * downloadCover and fileCover fill that file from the metadata's cover_url only when it is absent,
 * and streamCover and bitmapCover read it through fileCover.
 */
package com.elvavia.hybridwebapp.extend

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.datamanager.PreferedDownloadId
import com.elvavia.datamanager.dlyDocumentWith
import com.elvavia.documentdownloader.DlyDownloader
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.webkit.Token
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

/**
 * DataManager extends
 */

public fun CatalogManager.get(jsonDoc: JSONObject): DLYDocument? {

    /*
     * fix bad data downloaded eg:
     * {
    "cache": 1625648561,
    "issues_data": [{
      "authorised": "1",
      "file_size": "4838489",
      "issue_id": "241491",
      "number": "350",
      "publication_date": "2021-07-03",
      "store_authorised": "1",
      "title": "GALAXIE BD",
      "unique_id": "125941"
    }],
    "pub_id": 26067
  },
     */

    if(jsonDoc.has("issues_data")) {
        val array = jsonDoc.getJSONArray("issues_data")
        // Zero entries, or more than one, cannot be merged, so the document is rejected.
        if(array.length() != 1) return null //bad data
        val jsonObjectQuery = array.get(0) as JSONObject
        jsonObjectQuery.keys().forEach {
            // Keys that already exist at the top level are overwritten. In the example, issue_id
            // and title become top-level fields.
            jsonDoc.put(it, jsonObjectQuery.get(it))
        }
        jsonDoc.remove("issues_data")
    }

    val dlyDocument = dlyDocumentWith(jsonDoc, false)

    // The second attempt, with the flag set to true, runs only when the first one returns null.
    return dlyDocument ?: dlyDocumentWith(jsonDoc, true)
}

public fun DLYDocument.downloadWithToken(token: Token) {

    DLYDocument.preferedDownloadId = PreferedDownloadId.Phenix

    // A download already attached to this document is cancelled before the new one starts.
    if (downloader != null)
        cancelDownload()

    //url
    val url = AppSetting.serviceUrl("/store/${token.storeSelected.id}")

    // Signed-in tokens download in synchronized mode and all others download anonymously. Both use
    // the store URL built from the selected store id.
    when (token.isAuthentified) {
        true -> {
            downloadDLY(URL(url), token.token, DlyDownloader.Mode.SYNCHRONIZED)
        }
        false -> {
            downloadDLY(URL(url), token.token, DlyDownloader.Mode.ANONYMOUS)
        }
    }

    //cover
    downloadCover()
}

/**
 * The caller must close the stream. A missing cover is fetched first, so this call can block on
 * the network.
 */
public fun DLYDocument.streamCover(): InputStream {
    return FileInputStream(fileCover())
}

/**
 * Returns null when the cached file cannot be decoded as an image.
 */
public fun DLYDocument.bitmapCover(): Bitmap? {
    return BitmapFactory.decodeFile(fileCover().absolutePath)
}

private fun DLYDocument.fileCover(): File {
    // The root path is a URL string, so only its path part is used. mkdir creates only the last
    // folder level.
    val folder = File(URL(Document.documentsFolderRootPath).path)
    if(!folder.exists()) folder.mkdir()

    val file = File(folder.absolutePath, this.uniqueId.toString() + ".jpg")
    if(!file.exists()){
        val input = coverRequest()
        file.createNewFile()
        val output = FileOutputStream(file)
        // A copy cut short leaves no file, so it is not taken for a cached cover.
        try {
            input.use { output.use { input.copyTo(output) } }
        } catch (e: IOException) {
            file.delete()
            throw e
        }
    }

    return file
}

public fun DLYDocument.downloadCover() {

    val folder = File(URL(Document.documentsFolderRootPath).path)
    if(!folder.exists()) folder.mkdir()

    val file = File(folder.absolutePath, this.uniqueId.toString() + ".jpg")

    // An existing file counts as the cached cover and is never refreshed.
    if(file.exists()) return

    val input = coverRequest()
    file.createNewFile()

    val output = FileOutputStream(file)
    // A copy cut short closes both streams and leaves no file, so it is not taken for a cached cover.
    try {
        input.copyTo(output)
    } catch (e: IOException) {
        input.close()
        output.close()
        file.delete()
        throw e
    }

    // After a full copy, close failures are only printed, and the cover file is kept.
    try {
        input.close()
    }
    catch (e: IOException) {
        e.printStackTrace()
    }

    try {
        output.close()
    }
    catch(e: IOException) {
        e.printStackTrace()
    }
}

private fun DLYDocument.coverRequest(): InputStream {

    // Missing metadata throws a plain Throwable, while a missing cover_url key throws an
    // Exception.
    val meta = this.metadata ?: throw Throwable("missing metadata document ${this.uniqueId}")
    if(!meta.has("cover_url")) throw  Exception("missing information in metadata ${this.uniqueId}")

    //dev!!!! a modifier dans le service pour avoir le nom
    /*     "covers": [
        "cover-extrasmall.jpg",
        "cover-medium.jpg"
    ], */

    val coverUrl = meta.getString("cover_url") + "/cover-medium.jpg"

    // The caller owns the returned stream for the medium-size cover and must close it.
    return URL(coverUrl).openStream()
}
