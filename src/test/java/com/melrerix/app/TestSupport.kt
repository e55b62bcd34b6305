package com.melrerix.app

import android.os.Looper
import android.webkit.WebView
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
    CatalogManager::class.java.getDeclaredField("default_").apply { isAccessible = true }.set(null, null)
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
