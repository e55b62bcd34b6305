/*
 * Stand-in for libanDeliveryCore, the native library behind com.elvavia.adeliverycore.JNICore: a
 * Robolectric shadow (registered in robolectric.properties) implementing the natives the app calls,
 * over the stand-in archive described in DlyArchive.kt. JNICore is a Kotlin object, so its natives
 * are instance methods of JNICore.INSTANCE. The device signature and the token "encryption" are
 * plain pass-throughs; an archive opens only with the DRM block of the running device applied.
 */
package com.melrerix.stubs

import com.elvavia.adeliverycore.JNICore
import com.elvavia.adeliverycore.OpeningResult
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

@Implements(JNICore::class)
class ShadowJNICore {

    /** An opened archive: its result, and its entries when the result is DOCOPEN_OK. */
    private class Archive(val result: OpeningResult, val entries: Map<String, ByteArray> = emptyMap()) {
        val info: JSONObject by lazy { entries[DlyArchive.INFO]?.let { JSONObject(String(it)) } ?: JSONObject() }
        val pdf: ByteArray get() = entries[DlyArchive.PDF] ?: ByteArray(0)
    }

    /** A zip held in an archive's entry; its files are listed by zipSubFileOpen. */
    private class SubZip(val data: ByteArray) {
        var files: List<Pair<String, ByteArray>>? = null
    }

    @Implementation
    fun getGlobalContext(): Any = RuntimeEnvironment.getApplication()

    @Implementation
    fun generateDeviceSignature(deviceid: String?): ByteArray? = deviceid?.toByteArray()

    @Implementation
    fun encryptJdly(content: String?): ByteArray = (content ?: "").toByteArray()

    @Implementation
    fun fileMd5(filepath: String?): ByteArray {
        val file = File(filepath ?: return ByteArray(0))
        if (!file.isFile) return ByteArray(0)
        return MessageDigest.getInstance("MD5").digest(file.readBytes())
            .joinToString("") { "%02x".format(it) }.toByteArray()
    }

    /**
     * Applies the service's DRM block ({"uid", "sgn"}) to the archive at filepath: accepted only
     * when it is the block of this archive for this device's signature.
     */
    @Implementation
    fun applyDRMblock(filepath: String?, drmblock: ByteArray?, drmblocklen: Int, signkeyfromdevice: Array<String?>?, tmppath: String?): Boolean {
        try {
            val file = File(filepath!!)
            val zip = file.readBytes()
            val block = drmblock!!.copyOf(drmblocklen)
            val drm = JSONObject(String(block))
            val uid = DlyArchive.entries(zip)[DlyArchive.UID]?.let { String(it) } ?: return false
            if (drm.optString("uid") != uid || drm.optString("sgn") != signkeyfromdevice?.firstOrNull()) return false
            val tmp = File(tmppath!!)
            tmp.writeBytes(DlyArchive.withEntry(zip, DlyArchive.DRM, block))
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    @Implementation
    fun openArchive(filepath: String, openArchiveParrameter: Int): Long {
        val handle = nextHandle.incrementAndGet()
        archives[handle] = open(File(filepath))
        return handle
    }

    private fun open(file: File): Archive {
        if (!file.isFile) return Archive(OpeningResult.DOCOPEN_FILE_NOT_FOUND)
        val entries = try {
            DlyArchive.entries(file.readBytes())
        } catch (e: Exception) {
            return Archive(OpeningResult.DOCOPEN_BAD_FORMAT)
        }
        val uid = entries[DlyArchive.UID]?.let { String(it) }
        if (uid == null || entries[DlyArchive.PDF] == null) return Archive(OpeningResult.DOCOPEN_BAD_FORMAT)
        val drm = try {
            JSONObject(String(entries[DlyArchive.DRM] ?: return Archive(OpeningResult.DOCOPEN_DRM_ERROR)))
        } catch (e: Exception) {
            return Archive(OpeningResult.DOCOPEN_DRM_ERROR)
        }
        if (drm.optString("uid") != uid || drm.optString("sgn") != JNICore.getDeviceSignature()) {
            return Archive(OpeningResult.DOCOPEN_DRM_ERROR)
        }
        return Archive(OpeningResult.DOCOPEN_OK, entries)
    }

    /** The archive of a handle when it opened well. */
    private fun opened(handle: Long): Archive? = archives[handle]?.takeIf { it.result == OpeningResult.DOCOPEN_OK }

    @Implementation
    fun openResult(dlyhandle: Long): Int = (archives[dlyhandle]?.result ?: OpeningResult.DOCOPEN_BAD_HANDLE).value

    @Implementation
    fun closeArchive(dlyhandle: Long) {
        archives.remove(dlyhandle)
    }

    @Implementation
    fun getUid(dlyhandle: Long): ByteArray = opened(dlyhandle)?.entries?.get(DlyArchive.UID) ?: ByteArray(0)

    @Implementation
    fun getSerial(dlyhandle: Long): ByteArray = opened(dlyhandle)?.entries?.get(DlyArchive.SERIAL) ?: ByteArray(0)



    @Implementation
    fun getSummary(dlyhandle: Long): Int = opened(dlyhandle)?.info?.optInt("summary", 1) ?: 0

    @Implementation
    fun getIsLeftToRight(dlyhandle: Long): Boolean = opened(dlyhandle)?.info?.optBoolean("leftToRight", true) ?: true

    /** The stand-in keeps the PDF unscrambled in its archive. */
    @Implementation
    fun isUncrypt(dlyhandle: Long): Boolean = opened(dlyhandle) != null

    @Implementation
    fun getThumbNail(dlyhandle: Long, index: Int): ByteArray =
        opened(dlyhandle)?.entries?.get("thumbnails/$index.png") ?: ByteArray(0)

    /** The size of the document's PDF. */
    @Implementation
    fun getFileSize(dlyhandle: Long): Int = opened(dlyhandle)?.pdf?.size ?: 0

    /** size bytes of the document's PDF from offset (fewer at its end). */
    @Implementation
    fun getFileReadBlock(dlyhandle: Long, offset: Int, size: Int): ByteArray {
        val pdf = opened(dlyhandle)?.pdf ?: return ByteArray(0)
        if (offset < 0 || size <= 0 || offset >= pdf.size) return ByteArray(0)
        return pdf.copyOfRange(offset, minOf(pdf.size, offset + size))
    }

    @Implementation
    fun getFile(dlyhandle: Long, path: String?): ByteArray = opened(dlyhandle)?.entries?.get(path) ?: ByteArray(0)

    /** A handle on the zip held in the entry filename, or 0 when there is none. */
    @Implementation
    fun getZipSubFile(dlyhandle: Long, filename: String?): Long {
        val data = opened(dlyhandle)?.entries?.get(filename) ?: return 0
        val handle = nextHandle.incrementAndGet()
        subZips[handle] = SubZip(data)
        return handle
    }

    /** Lists the sub-zip's files: 0, or -1 for no such handle or no zip. */
    @Implementation
    fun zipSubFileOpen(ziphandle: Long): Int {
        val sub = subZips[ziphandle] ?: return -1
        sub.files = try {
            DlyArchive.entries(sub.data).toList()
        } catch (e: Exception) {
            return -1
        }
        return 0
    }



    @Implementation
    fun zipSubFileGetFileIndex(ziphandle: Long, path: String?): Int =
        subZips[ziphandle]?.files?.indexOfFirst { it.first == path } ?: -1

    @Implementation
    fun zipSubFileReadFile(ziphandle: Long, index: Int): ByteArray =
        subZips[ziphandle]?.files?.getOrNull(index)?.second ?: ByteArray(0)


    @Implementation
    fun subFileClose(dlysubfile: Long) {
        subZips.remove(dlysubfile)
    }

    companion object {
        private val nextHandle = AtomicLong()
        private val archives = ConcurrentHashMap<Long, Archive>()
        private val subZips = ConcurrentHashMap<Long, SubZip>()
    }
}
