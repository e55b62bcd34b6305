/*
 * The start command's host (not a test; it asserts nothing). Robolectric stands in for the device:
 * it loads the manifest, creates MelreRixApplication and launches the launcher activity, with the
 * stub server answering for the publisher's servers. It prints what the screen holds.
 * Run by `mvn -q test-compile exec:exec@start` (README).
 */
package com.melrerix.stubs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.activity.HybridActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        StubServer.start()
        val launcher = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().packageName)!!
        val activity = Robolectric.buildActivity(HybridActivity::class.java, launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            .setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The access check runs on a background thread and answers on the main looper.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (shadowOf(webView).lastLoadedUrl != null) break
            Thread.sleep(50)
        }
        println("Application: ${activity.application.javaClass.name}")
        println("Activity: ${activity.javaClass.name}")
        println("Launch screen shown: ${activity.findViewById<View>(R.id.launchScreen).visibility == View.VISIBLE}")
        println("WebView loads: ${shadowOf(webView).lastLoadedUrl}")
        StubServer.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
