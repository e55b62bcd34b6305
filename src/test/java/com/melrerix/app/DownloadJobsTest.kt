/*
 * Drives the app's download path against StubServer: the hybrid page's bridge calls start, cancel
 * and delete issues, and the tests check each Document's statusValue, its downloader error, the
 * catalog's local and inDownloading sets, the files on disk and the JavaScript sent back to the
 * page. statusValue is read as 0 when not downloaded, 2 when readable and -1 on error, with values
 * up to 1 and 1.5 seen on the way. DownloadRoutes' gate and tamper hooks hold back or alter the
 * server's answers and are reset after each test. The device identifier tests go through
 * DocumentDownloader.deviceToken and the default shared preferences, where it is stored.
 */
package com.melrerix.app

import android.content.Context
import androidx.preference.PreferenceManager
import com.elvavia.adeliverycore.exceptions.DeviceIdentifierException
import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.datamanager.urlDocumentWith
import com.elvavia.documentdownloader.DocumentDownloader
import com.elvavia.documentdownloader.DownloaderError.DocumentDownloaderError
import com.elvavia.hybridwebapp.activity.HybridActivity
import com.elvavia.hybridwebapp.extend.downloadCover
import com.melrerix.stubs.DownloadRoutes
import com.melrerix.stubs.StubServer
import com.onesignal.OneSignal
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.lang.reflect.Modifier
import java.net.URL
import java.util.Collections
import java.util.Observer
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    /**
     * Getters, so each use reads Robolectric's application for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    /** The catalog and the documents' folder are process-wide: each test has its own and leaves none. */
    @Before
    fun start() {
        forgetCatalog()
        // The catalog is cleared before the server starts so no document of an earlier test is
        // picked up.
        StubServer.start()
    }

    @After
    fun stop() {
        // Releases a download still held by the gate so its thread can end before the server
        // stops.
        DownloadRoutes.gate?.countDown()
        DownloadRoutes.gate = null
        DownloadRoutes.tamper = null
        StubServer.stop()
        forgetCatalog()
    }

    /**
     * The flat shape the page sends; cover_url points at the stub server, so covers are fetched
     * locally.
     */
    private fun issue(id: Int = 1001) = JSONObject().put("issue_id", id).put("publication_title", "MelreRix")
        .put("issue_title", "$id").put("cover_url", "http://127.0.0.1:${StubServer.PORT}/phenix/covers/$id")

    /** The second shape the page sends: the issue inside issues_data. */
    private fun wrapped(id: Int = 1001) = JSONObject().put("cache", 1625648561).put("pub_id", 26067)
        .put("issues_data", JSONArray().put(issue(id).put("issue_id", "$id")))

    /**
     * Sends the page's token change as JSON text; by default the token is this device's own and
     * the store is "google", while "kiosk" gets a 404 in downloadErrorsEndInError.
     */
    private fun HybridActivity.giveToken(token: String = DocumentDownloader.deviceToken(null), store: String = "google") =
        bridge.tokenChange(JSONObject().put("token", token).put("isAuthentified", false)
            .put("storeSelected", JSONObject().put("id", store).put("label", "Store")).toString())

    private fun HybridActivity.doc(id: Int = 1001) = catalogMgr.documentWith(id)

    /** Waits for the download of document [id] to end: readable (2) or in error (-1). */
    private fun HybridActivity.downloaded(id: Int = 1001): Document {
        // waitFor fails the test if neither 2 nor -1 is reached.
        assertTrue(waitFor { doc(id)?.statusValue.let { it == 2f || it == -1f } })
        return doc(id)!!
    }

    /**
     * filePath is a URL turned into a File through its URI; a null filePath throws.
     */
    private fun Document.file() = File(filePath!!.toURI())

    /** Whether a call OneSignal holds until its start carries [value]. */
    private fun oneSignalHolds(value: String): Boolean {
        // Looks through instance fields that are not primitive, up to depth levels, only inside
        // OneSignal's own classes; with depth 3 it reaches the queued task, its fields, their
        // fields and theirs.
        fun holds(o: Any?, depth: Int): Boolean = o == value || (depth > 0 && o != null &&
            o.javaClass.name.startsWith("com.onesignal") && o.javaClass.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
            .any { it.isAccessible = true; holds(it.get(o), depth - 1) })
        // taskRemoteController is static, hence get(null); its taskQueueWaitingForInit holds the
        // calls made before OneSignal finished starting.
        val controller = OneSignal::class.java.getDeclaredField("taskRemoteController").apply { isAccessible = true }.get(null)
        val queue = Class.forName("com.onesignal.OSTaskController").getDeclaredField("taskQueueWaitingForInit")
            .apply { isAccessible = true }.get(controller)
        return (queue as Collection<*>).any { holds(it, 3) }
    }

    @Test
    fun startStoresTheDeviceIdOnce() {
        // The application's start already stored an id; extern_id "false" marks it as generated
        // rather than given.
        val id = prefs.getString("UniqueLocalDeviceIdentifier", null)
        assertNotNull(id)
        assertEquals("false", prefs.getString("extern_id", null))
        assertTrue(oneSignalHolds(id!!))

        (app as MelreRixApplication).onCreate()
        assertEquals(id, prefs.getString("UniqueLocalDeviceIdentifier", null))
        assertEquals(id, JSONObject(DocumentDownloader.deviceToken(id)).getString("id"))
        // A different id once one is stored throws and leaves the stored one as it was.
        assertThrows(DeviceIdentifierException::class.java) { DocumentDownloader.deviceToken("another-device") }
        assertEquals(id, prefs.getString("UniqueLocalDeviceIdentifier", null))
    }

    @Test
    fun anOversizedDeviceIdIsRefusedAndAGivenOneKept() {
        // Cleared so no id is stored before the first call.
        prefs.edit().clear().commit()
        // 256 characters are refused and nothing is stored; 255 are accepted, kept as given and
        // marked with extern_id "true".
        assertThrows(DeviceIdentifierException::class.java) { DocumentDownloader.deviceToken("d".repeat(256)) }
        assertNull(prefs.getString("UniqueLocalDeviceIdentifier", null))

        DocumentDownloader.deviceToken("d".repeat(255))
        assertEquals("d".repeat(255), prefs.getString("UniqueLocalDeviceIdentifier", null))
        assertEquals("true", prefs.getString("extern_id", null))
    }

    @Test
    fun mainActionDownloadsTheIssue() {
        val activity = launch().get()
        activity.giveToken()
        val states = Collections.synchronizedList(mutableListOf<Float>())
        // Records the statusValue of every Document notification, in order.
        activity.catalogMgr.addObserver(Observer { _, arg -> (arg as? Document)?.let { states.add(it.statusValue) } })

        // Quotes in the title test the escaping of the JavaScript read back below.
        activity.bridge.documentMainAction(issue().put("issue_title", "The \"1001\" issue").toString())
        val doc = activity.downloaded()

        assertEquals(2f, doc.statusValue)
        // Progress values up to 1 and then 1.5 come before the final 2.
        assertTrue(states.any { it > 0f && it <= 1f })
        assertTrue(states.contains(1.5f))
        // A finished download no longer holds a downloader.
        assertNull(doc.downloader)
        assertTrue(doc.file().length() > 0)
        assertTrue(activity.catalogMgr.local.contains(doc))
        assertFalse(activity.catalogMgr.inDownloading.contains(doc))
        // A new CatalogManager reads the stored catalog, where the issue is saved once.
        assertEquals(1, CatalogManager("default", app).local.count { it.uniqueId == 1001 })
        assertTrue(File(app.filesDir, "1001.jpg").length() > 0)
        assertTrue(waitFor { activity.sentJs?.contains("libraryCatalog") == true && activity.sentJs!!.contains("\"state\":2") })
        // The page reads the JavaScript string back into the JSON it was sent, quotes in a title included.
        val library = activity.sentJs!!.substringAfter("componentFn('").substringBeforeLast("');});")
            .replace(Regex("""\\(.)"""), "$1").replace("@_#_@", "'")
        // Each backslash-escaped character becomes itself and @_#_@ becomes an apostrophe, so a
        // sent \" is read back as ".
        assertEquals("The \"1001\" issue", JSONArray(library).getJSONObject(0).getString("issue_title"))
    }

    @Test
    fun downloadErrorsEndInError() {
        val activity = launch().get()
        // This store makes the stub answer 404.
        activity.giveToken(store = "kiosk")
        activity.bridge.documentMainAction(issue().toString())
        var doc = activity.downloaded()
        assertEquals(-1f, doc.statusValue)
        assertEquals(DocumentDownloaderError.SERVER_CODE_ERROR, doc.downloader!!.error!!.downloaderErrorCode())
        assertEquals(404, doc.downloader!!.error!!.httpError())
        // A failed document stays in inDownloading until the second action resets it to 0.
        assertTrue(activity.catalogMgr.inDownloading.contains(doc))
        activity.bridge.documentSecondAction(issue().toString())
        assertEquals(0f, doc.statusValue)
        assertNull(doc.downloader)
        assertFalse(activity.catalogMgr.inDownloading.contains(doc))

        // An archive changed on its way does not match the service's MD5.
        activity.giveToken()
        // Adds one to the middle byte of the served archive, enough to change its MD5.
        DownloadRoutes.tamper = { bytes -> bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() } }
        activity.bridge.documentMainAction(issue().toString())
        doc = activity.downloaded()
        assertEquals(DocumentDownloaderError.BAD_MD5, doc.downloader!!.error!!.downloaderErrorCode())
        assertFalse(doc.file().exists())
        // Clears the failed download before the next attempt.
        doc.cancelDownload()

        // A DRM block made for another device is refused.
        DownloadRoutes.tamper = null
        // A token whose id and signature are not this device's.
        activity.giveToken(JSONObject().put("id", "other").put("sgn", "other").put("sgn_ver", "6.0").toString())
        activity.bridge.documentMainAction(issue().toString())
        doc = activity.downloaded()
        assertEquals(DocumentDownloaderError.DRM_ERROR, doc.downloader!!.error!!.downloaderErrorCode())
        assertFalse(doc.file().exists())
    }

    @Test
    fun actionsDuringADownloadCancelIt() {
        val activity = launch().get()
        activity.giveToken()
        // The gate holds the server's answer, so each download stays in progress until cancelled;
        // stop() releases it.
        DownloadRoutes.gate = CountDownLatch(1)
        // Each of the two bridge actions is tried as the cancel.
        for (cancel in listOf(activity.bridge::documentMainAction, activity.bridge::documentSecondAction)) {
            activity.bridge.documentMainAction(wrapped().toString())
            assertTrue(waitFor { activity.doc()?.downloader?.state == DocumentDownloader.State.IN_DOWNLOADING })
            val doc = activity.doc()!!
            cancel(wrapped().toString())
            assertEquals(0f, doc.statusValue)
            assertNull(doc.downloader)
            assertFalse(activity.catalogMgr.inDownloading.contains(doc))
            assertFalse(activity.catalogMgr.local.contains(doc))
        }
    }

    @Test
    fun secondActionDeletesAReadableIssue() {
        val activity = launch().get()
        activity.giveToken()
        activity.bridge.documentMainAction(wrapped().toString())
        val doc = activity.downloaded()
        assertEquals(2f, doc.statusValue)

        // The second action on a readable issue deletes its file and drops it from memory and the
        // stored catalog.
        activity.bridge.documentSecondAction(wrapped().toString())
        assertFalse(doc.file().exists())
        assertNull(activity.doc())
        assertTrue(CatalogManager("default", app).local.isEmpty())
    }

    @Test
    fun coverOfADownloadedIssue() {
        val activity = launch().get()
        activity.giveToken()
        activity.bridge.documentMainAction(issue().toString())
        activity.downloaded()
        fun cover() = shadowOf(activity.webView).webViewClient
            .shouldInterceptRequest(activity.webView, request("local://getcover/issue-id/1001"))!!
        val response = cover()
        // Served as image/png with the stub's bytes unchanged.
        assertEquals("image/png", response.mimeType)
        val served = URL("http://127.0.0.1:${StubServer.PORT}/phenix/covers/1001/cover-medium.jpg").readBytes()
        assertTrue(response.data.readBytes().contentEquals(served))

        // A cover whose connection drops halfway is not kept: the next request fetches it whole.
        val server = ServerSocket(0)
        thread {
            for (part in listOf(served.size / 2, served.size)) server.accept().use { socket ->
                socket.getInputStream().read(ByteArray(4096))
                val end = if (part == served.size) "\r\n0\r\n\r\n" else ""
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n${Integer.toHexString(part)}\r\n".toByteArray() + served.copyOf(part) + end.toByteArray())
            }
        }
        val doc = activity.catalogMgr.documentWith(1001) as DLYDocument
        // The cached cover is removed and the metadata pointed at that server, so the next fetch
        // goes there.
        File(app.filesDir, "1001.jpg").delete()
        doc.metadata!!.put("cover_url", "http://127.0.0.1:${server.localPort}/1001")
        // The cut-off first answer throws; cover() then makes the second request, which brings the
        // whole file.
        assertThrows(IOException::class.java) { doc.downloadCover() }
        assertTrue(cover().data.readBytes().contentEquals(served))
    }

    @Test
    fun urlDocumentDownloadsItsFile() {
        val activity = launch().get()
        val source = "http://127.0.0.1:${StubServer.PORT}/phenix/covers/1001/cover-medium.jpg"
        val doc = activity.catalogMgr.urlDocumentWith(7, JSONObject().put("title", "Cover"), true)!!
        // An empty extension is refused with DocumentError and no filePath is set.
        assertThrows(Document.DocumentError::class.java) { doc.downloadURL(URL(source), "") }
        assertNull(doc.filePath)

        assertTrue(doc.downloadURL(URL(source), "jpg"))
        assertTrue(waitFor { doc.statusValue == 2f })
        assertTrue(doc.file().readBytes().contentEquals(URL(source).readBytes()))
        assertTrue(activity.catalogMgr.local.contains(doc))

        // A missing file gives status -1, the 404 in the downloader error and no file.
        val missing = activity.catalogMgr.urlDocumentWith(8, JSONObject(), true)!!
        missing.downloadURL(URL("http://127.0.0.1:${StubServer.PORT}/phenix/covers/9/cover-medium.jpg"), "jpg")
        assertTrue(waitFor { missing.statusValue == -1f })
        assertEquals(404, missing.downloader!!.error!!.httpError())
        assertFalse(missing.file().exists())
    }

    @Test
    fun catalogIsReadBackAtTheNextStart() {
        val activity = launch().get()
        activity.giveToken()
        activity.bridge.documentMainAction(issue().toString())
        val doc = activity.downloaded()

        val pref = app.getSharedPreferences("com.elvavia.datamanager.CatalogManager.default", Context.MODE_PRIVATE)
        // Adds a stored entry with an unknown class to the saved catalog.
        pref.edit().putStringSet("local", pref.getStringSet("local", null)!! + "{\"class\":\"nothing\"}").commit()
        val next = CatalogManager("default", app)
        // The unknown entry is skipped and recorded as one initError; the real issue is read back
        // readable with the same path.
        val read = next.local.single()
        assertTrue(read is DLYDocument)
        assertEquals(2f, read.statusValue)
        assertEquals(doc.filePath, read.filePath)
        assertEquals(1, next.initErrors.size)

        doc.file().delete()
        // With its file deleted, the issue reads back with status 0.
        assertEquals(0f, CatalogManager("default", app).local.single().statusValue)
    }
}
