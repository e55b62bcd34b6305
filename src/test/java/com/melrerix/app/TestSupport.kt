package com.melrerix.app

import android.os.Looper
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.elvavia.datamanager.DLYDocument
import com.elvavia.documentdownloader.DocumentDownloader
import com.elvavia.hybridwebapp.extend.get
import com.melrerix.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertTrue
import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.activity.HybridActivity
import com.elvavia.hybridwebapp.webkit.HybridJSInterface
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Forgets the process-wide catalog and documents' folder, as a new start of the app's process does. */
fun forgetCatalog() {
    Document.documentsFolderRootPath = null
    CatalogManager::class.java.getDeclaredField("defaultCatalog").apply { isAccessible = true }.set(null, null)
}

/** Starts the launcher activity as the app does (the application is created from the manifest). */
fun launch(): ActivityController<HybridActivity> = Robolectric.buildActivity(HybridActivity::class.java).setup()

val HybridActivity.webView: WebView get() = findViewById(R.id.webView)

/** The bridge object the activity registered for the page, as the web app reaches it. */
val HybridActivity.bridge: HybridJSInterface
    get() = shadowOf(webView).getJavascriptInterface("Android") as HybridJSInterface

/** The JavaScript sent to the page so far. */
val HybridActivity.sentJs: String? get() = shadowOf(webView).lastEvaluatedJavascript

/** Runs what is due on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, letting background work (tasks, downloads) finish. */
fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/** A GET request as the WebView hands it to its client. */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = false
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Issue 1001 of the stub service, as the page describes it to the bridge. */
val issue: String = JSONObject()
    .put("issue_id", 1001).put("publication_title", "MelreRix").put("issue_title", "1001")
    .put("cover_url", "http://127.0.0.1:8765/phenix/covers/1001").toString()

/** The app started, with [issue] downloaded from the stub service through the bridge. */
fun appWithDocument(issue: String): Pair<HybridActivity, DLYDocument> {
    StubServer.start()
    val activity = launch().get()
    activity.bridge.tokenChange(JSONObject().put("token", DocumentDownloader.deviceToken(null)).put("isAuthentified", false)
        .put("storeSelected", JSONObject().put("id", "google").put("label", "Google Play")).toString())
    return activity to activity.download(issue)
}

/** [issue] downloaded from the stub service through the bridge. */
fun HybridActivity.download(issue: String): DLYDocument {
    bridge.documentMainAction(issue)
    val document = catalogMgr.get(JSONObject(issue))!!
    assertTrue(waitFor(20_000) { document.statusValue == 2f })
    return document
}
