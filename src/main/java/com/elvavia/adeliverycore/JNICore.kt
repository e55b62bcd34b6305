/*
 * Kotlin front for the native "anDeliveryCore" library, which loads the first time the object is
 * touched. Most members are external calls that take a Long handle or a file path. The rest manage
 * the device identity, stored in the default shared preferences through the Context that
 * getGlobalContext returns. deviceToken checks or stores an id, then generateToken puts the id,
 * the native signature and SGN_VER into JSON and returns the native encryptJdly output. Call
 * deviceToken before generateToken or getDeviceSignature, because both read the stored id, which
 * is null until checkDeviceId writes one.
 */
package com.elvavia.adeliverycore

import android.content.Context
import androidx.preference.PreferenceManager
import com.elvavia.adeliverycore.exceptions.DeviceIdentifierException
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object JNICore {
    /**
     * Sent as "sgn_ver" in every token that generateToken builds.
     */
    private const val SGN_VER = "6.0";

    /**
     * Runs on first access to the object, so the library is loaded before any external call; if it
     * is missing, System.loadLibrary throws UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("anDeliveryCore");
    }

    /**
     * Both preference helpers cast this result to Context, so any other object makes them throw
     * ClassCastException.
     */
    external fun getGlobalContext(): Any

    /**
     * The body is empty; calling it only forces the object to initialize, and that loads the
     * library.
     */
    fun init() {}

    private external fun generateDeviceSignature(deviceid: String?): ByteArray?

    fun getDeviceSignature(): String {
        // Before an id is stored, getLocalDeviceId returns null, so the native call receives null.
        val secret_key = generateDeviceSignature(getLocalDeviceId());
        // The native bytes are decoded as UTF-8, and a null result becomes an empty string.
        return secret_key?.toString(charset = Charsets.UTF_8) ?: ""
    }

    /**
     * Returns true only when the stored flag is exactly "true"; a missing flag or any other text
     * gives false.
     */
    internal fun isExternalId(): Boolean {
        var isExtern = false
        val extern_id = getValueIntoPreferenceManager("extern_id")
        if (extern_id != null) {
            isExtern = extern_id == "true"
        }
        return isExtern
    }

    /**
     * Stays null until checkDeviceId stores an id through storageDeviceId.
     */
    fun getLocalDeviceId(): String? {
        return getValueIntoPreferenceManager("UniqueLocalDeviceIdentifier")
    }

    private external fun openArchive(filepath: String, openArchiveParrameter: Int): Long

    fun openArchive(filePath: String, openType: DlyArchiveOpenType): Long
    {
         // Sends the ordinal (NONE=0, MINIMAL=1, FULL=2), so reordering the enum changes what the
         // native side receives.
         return openArchive(filePath, openType.ordinal)
    }

    external fun releaseZipSubFile(dlyhandle: Long): Unit
    external fun closeArchive(dlyhandle: Long): Unit
    external fun getDocumentFileName(dlyhandle: Long): ByteArray
    external fun openResult(dlyhandle: Long): Int
    external fun getFormat(dlyhandle: Long): Int
    external fun getPassword(dlyhandle: Long): ByteArray
    external fun getUid(dlyhandle: Long): ByteArray
    external fun getSerial(dlyhandle: Long): ByteArray
    external fun getTitle(dlyhandle: Long): ByteArray
    external fun getScramblingVersion(filePath: String?): Int
    external fun getIsLeftToRight(dlyhandle: Long): Boolean
    external fun checkAuthorizedAllBonus(dlyhandle: Long): Boolean

    external fun getSummary(dlyhandle: Long): Int

    external fun isUncrypt(dlyhandle: Long): Boolean

    external fun getEndDate(filePath: String): ByteArray
    external fun checkEndDate(filePath: String): Boolean

    external fun subFileOpen(dlysubfile: Long): Int
    external fun subFileClose(dlysubfile: Long): Unit
    external fun subFileGetSize(dlysubfile: Long): Int
    external fun subFileRead(dlysubfile: Long, ofs: Int, size: Int): ByteArray
    external fun releaseSubFile(dlysubfile: Long): Int

    external fun getZipSubFile(dlyhandle: Long, filename: String?): Long
    external fun getThumbNail(dlyhandle: Long, index: Int): ByteArray

    external fun getFileReadBlock(dlyhandle: Long, offset: Int, size: Int): ByteArray

    external fun getFile(dlyhandle: Long, path: String?): ByteArray
    external fun getFileSize(dlyhandle: Long): Int

    external fun fileMd5(filepath: String?): ByteArray

    external fun bytesMd5(byteArray: ByteArray?): ByteArray

    external fun getNumberOfPages(dlyhandle: Long): Int

    external fun zipSubFileOpen(ziphandle: Long): Int
    external fun zipSubFileClose(ziphandle: Long): Unit
    external fun zipSubFileGetSize(ziphandle: Long): Int
    external fun zipSubFileGetNbFiles(ziphandle: Long): Int
    external fun zipSubFileContains(ziphandle: Long, path: String?): Int
    external fun zipSubFileGetFileIndex(ziphandle: Long, path: String?): Int
    external fun zipSubFileFindFileIndexStartingBy(ziphandle: Long, folderName: String?, previndex: Int, bool: Boolean): Int
    external fun zipSubFileGetFilePath(ziphandle: Long, index: Int): ByteArray
    external fun zipSubFileGetFileCompressedSize(ziphandle: Long, index: Int): Int
    external fun zipSubFileGetFileUnCompressedSize(ziphandle: Long, index: Int): Int
    external fun zipSubFileReadFile(ziphandle: Long, index: Int): ByteArray

    external fun zipSubFileStreamStart(ziphandle: Long, index: Int, bufsize: Int): Long
    external fun zipSubFileStreamNext(ziphandle: Long): Boolean
    external fun zipSubFileStreamGetBuffer(ziphandle: Long): ByteArray
    external fun zipSubFileStreamGetBufferSize(ziphandle: Long): Int
    external fun zipSubFileStreamLeft(ziphandle: Long): Int
    external fun zipSubFileStreamSize(ziphandle: Long): Int
    external fun zipSubFileStreamEnd(ziphandle: Long): Unit

    private external fun applyDRMblock(filepath: String?, drmblock: ByteArray?, drmblocklen: Int, signkeyfromdevice: Array<String?>?, tmppath: String?): Boolean

    fun applyDRMblock(filepath: String, drmblock: ByteArray, drmblocklen: Int, tmppath: String): Boolean
    {
        // Wraps the current device signature in a one-element array for the native overload.
        return applyDRMblock(filepath, drmblock, drmblocklen, arrayOf(getDeviceSignature()), tmppath)
    }

    //region Device Token
    @Throws(DeviceIdentifierException::class, JSONException::class)
    fun deviceToken(deviceId: String?): String {
        // A 256-character id is rejected before anything is stored; exactly 255 characters passes.
        if (deviceId != null && deviceId.length > 255) {
            throw DeviceIdentifierException("The device id must not be greater than 255 characters");
        }
        // Must come before generateToken, which reads the id this step may have just stored.
        checkDeviceId(deviceId);
        return generateToken();
    }

    @Throws(DeviceIdentifierException::class)
    private fun checkDeviceId(deviceId: String?) {

        val currentDeviceId = getLocalDeviceId()
        // Once an id is stored, a different non-null id throws, and a null deviceId keeps the
        // stored one.
        if (currentDeviceId != null) {
            if (deviceId != null && deviceId != currentDeviceId) {
                throw DeviceIdentifierException("DeviceId has changed");
            }
        } else {
            // With nothing stored, the given id is saved with extern flag "true"; for null, a
            // random UUID is saved with "false".
            val token = deviceId ?: generateDeviceId();
            storageDeviceId(token, deviceId != null);
        }
    }

    private fun generateDeviceId(): String {
        return UUID.randomUUID().toString();
    }

    private fun storageDeviceId(deviceId: String, isExtern: Boolean) {
        // apply() updates the in-memory preferences at once, so the reads that follow in
        // generateToken already see the new id.
        saveValueIntoPreferenceManager("UniqueLocalDeviceIdentifier", deviceId);
        saveValueIntoPreferenceManager("extern_id", java.lang.Boolean.toString(isExtern));
    }

    external fun resetMachineIdentifier(): Unit

    @Throws(JSONException::class)
    fun generateToken(): String {
        // Can be null if no id was stored; JSONObject.put with a null value leaves "id" out of the
        // JSON.
        val _id = getLocalDeviceId()
        val _sgn = getDeviceSignature()
        val _sgnVer = SGN_VER
        val jsonObject = JSONObject()
        jsonObject.put("id", _id)
        jsonObject.put("sgn", _sgn)
        jsonObject.put("sgn_ver", _sgnVer)
        val toEncrypt = jsonObject.toString()
        val encrypted = encryptJdly(toEncrypt)
        // The native result is decoded as UTF-8 text before it is returned.
        val res: String = encrypted.toString(charset = Charsets.UTF_8)
        return res
    }
    external fun encryptJdly(content: String?): ByteArray


    fun saveValueIntoPreferenceManager(key: String, value: String) {
        val globalContext = getGlobalContext()
        // The cast throws if getGlobalContext returns something that is not a Context.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(globalContext as Context?)
        val editor = sharedPref.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun getValueIntoPreferenceManager(key: String): String? {
        val globalContext = getGlobalContext()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(globalContext as Context?)
        // Returns null when the key was never saved.
        return sharedPref.getString(key, null)
    }


    /**
     * Order matters: openArchive passes the ordinal to native code.
     */
    enum class DlyArchiveOpenType {
        NONE,
        MINIMAL,
        FULL
    }
}
