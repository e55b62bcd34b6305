/*
 * Stand-in for the publisher's DLY archive format (read by libanDeliveryCore, see ShadowJNICore).
 *
 * A .dly here is a plain zip holding:
 *   uid               the document's uid (UTF-8 text)                      -> JNICore.getUid
 *   serial            its serial, e.g. "MR1001-385-1001-7"                  -> JNICore.getSerial
 *   info.json         {"summary": 2, "leftToRight": true}                 -> getSummary (1-based
 *                     page of the table of contents), getIsLeftToRight
 *   document.pdf      the document's PDF                                   -> getFileSize /
 *                     getFileReadBlock (its bytes)
 *   thumbnails/N.png  (optional) page N's thumbnail, N from 0              -> getThumbNail
 *   xmlcontentv3.dat  a zip of its own (getFile(h, "xmlcontentv3.dat") gives its bytes;
 *                     getZipSubFile(h, "xmlcontentv3.dat") + zipSubFile* read inside it):
 *       bonus.json      the bonus list, a JSON array of objects:
 *                       {"type": "playaudio" | "openlink", "title": "...", "path": "audio",
 *                        "src": "track1.wav" (a file "path/src" in this zip; the URL for openlink),
 *                        "pdfPages": [1] (1-based pages), "entityId": "edito", "category": "..."}
 *                       (the bonus kit wants maps with pdfPages as ArrayList<Int>)
 *       entities.json   the entity table: {"edito": [1], "interview": [2, 3]} (entity id -> 1-based pages)
 *       audio/NAME.wav  the bonus files, under their path/src
 *   drm               the DRM block a download applied: {"uid": "...", "sgn": "<device signature>"}.
 *                     ShadowJNICore opens an archive only when it holds the block for its uid and the
 *                     running device's signature (JNICore.getDeviceSignature()); else an error result.
 *
 * The source of issue N is the folder stubs/files/issues/N: each file goes in at its path, except
 * the folder xmlcontentv3/, which goes in as the zip xmlcontentv3.dat of its tree.
 * Entries carry a fixed time, so the same files always give the same bytes (and the same MD5).
 * An archive as a download leaves it: write(source("1001"), file, JNICore.getDeviceSignature()).
 */
package com.melrerix.stubs

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object DlyArchive {
    const val UID = "uid"
    const val SERIAL = "serial"
    const val INFO = "info.json"
    const val PDF = "document.pdf"
    const val CONTENT = "xmlcontentv3.dat"
    const val BONUSES = "bonus.json"
    const val ENTITIES = "entities.json"
    const val DRM = "drm"
    private const val CONTENT_FOLDER = "xmlcontentv3"

    /** The source folder of an issue. */
    fun source(issueId: String) = File(StubServer.files, "issues/$issueId")

    /** The archive of a source folder, with no DRM block. */
    fun build(source: File): ByteArray {
        val content = File(source, CONTENT_FOLDER)
        return zip(tree(source, "").filter { !it.first.startsWith("$CONTENT_FOLDER/") } +
            (if (content.isDirectory) listOf(CONTENT to zip(tree(content, ""))) else listOf()))
    }

    /**
     * Writes the archive of [source] to [out]; with a [signature], the DRM block for it is already
     * applied, as after a download on the device whose signature it is.
     */
    fun write(source: File, out: File, signature: String? = null): File {
        var bytes = build(source)
        if (signature != null) bytes = withEntry(bytes, DRM, drmBlock(String(entries(bytes)[UID]!!), signature))
        out.parentFile?.mkdirs()
        out.writeBytes(bytes)
        return out
    }

    /** The DRM block the service gives for a document's uid and a device signature. */
    fun drmBlock(uid: String, signature: String): ByteArray =
        JSONObject().put("uid", uid).put("sgn", signature).toString().toByteArray()

    /** Every entry of a zip, by name, in order. */
    fun entries(zip: ByteArray): LinkedHashMap<String, ByteArray> {
        val map = LinkedHashMap<String, ByteArray>()
        ZipInputStream(zip.inputStream()).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                if (!entry.isDirectory) map[entry.name] = zin.readBytes()
            }
        }
        return map
    }

    /** The zip with the entry [name] added or replaced. */
    fun withEntry(zip: ByteArray, name: String, bytes: ByteArray): ByteArray =
        zip((entries(zip) + (name to bytes)).toList())

    private fun tree(dir: File, prefix: String): List<Pair<String, ByteArray>> =
        dir.listFiles()!!.sortedBy { it.name }.flatMap {
            if (it.isDirectory) tree(it, "$prefix${it.name}/") else listOf("$prefix${it.name}" to it.readBytes())
        }

    private fun zip(entries: List<Pair<String, ByteArray>>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zout ->
            for ((name, bytes) in entries) {
                zout.putNextEntry(ZipEntry(name).apply { time = 946684800000L })
                zout.write(bytes)
                zout.closeEntry()
            }
        }
        return out.toByteArray()
    }
}
