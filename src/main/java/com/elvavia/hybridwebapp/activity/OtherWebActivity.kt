package com.elvavia.hybridwebapp.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.elvavia.hybridwebapp.R

/**
 * Loading Web content.
 */
open class OtherWebActivity : AppCompatActivity() {

    protected lateinit var webView: WebView
    protected lateinit var waitingView: View
    protected lateinit var jsInterface: JSInterface

    companion object {
        const val KEY_URL_TO_LOAD = "URL_TO_LOAD"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_other_web)

        webView = findViewById(R.id.webView)
        waitingView = findViewById(R.id.waitingView)
        // Prevents elements underneath from being clicked during loading ... simplistic but effective
        waitingView.setOnTouchListener { _, _ -> true }
        // The safe call keeps layouts without a back button working.
        findViewById<View>(R.id.backButton)?.setOnClickListener { finish() }
        // Settings run before loading, so the client, JavaScript and interface are in place for
        // the first page.
        setWebSettings()
        loadWebView()
    }

    protected open fun setWebSettings() {
        webView.webViewClient = OtherWebClient(waitingView)
        webView.settings.javaScriptEnabled = true
        // jsInterface is lateinit and only assigned here. An override that skips this must assign
        // it itself.
        jsInterface = JSInterface(this)
        // Page scripts reach it as window.android_interface.
        webView.addJavascriptInterface(jsInterface, "android_interface")
        webView.settings.domStorageEnabled = true
        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.userAgentString = "com.elvavia.hybride.modal.android"
    }

    /**
     * Loads a `WebView` from the url passed via the intent, or closes the activity otherwise.
     */
    protected open fun loadWebView() {
        // With no URL extra there is nothing to show, so the activity closes.
        if (intent.extras != null && intent.hasExtra(KEY_URL_TO_LOAD)) {
            val url = intent.getStringExtra(KEY_URL_TO_LOAD)!!
            webView.loadUrl(url)
            return
        }
        finish()
    }

    /**
     * Allows to use the Javascript of the `WebView`.
     * @property activity Reference to current `Activity`.
     */
    class JSInterface(var activity: Activity?) {
        /**
         * Function available in the Javascript part to close this `Activity`.
         */
        @JavascriptInterface
        fun closeHelp() {
            // Clearing the reference makes any later call a no-op.
            activity?.finish()
            activity = null
        }
    }
}
