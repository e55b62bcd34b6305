package com.elvavia.hybridwebapp.activity

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Manages actions during the loading of a `WebView`.
 * @param waitingView A view that can intercept clicks and hide the loading.
 */
open class OtherWebClient(private val waitingView: View) : WebViewClient() {

    /**
     * The overlay shows at each page start and blocks touches until the page finishes.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        waitingView.visibility = View.VISIBLE
    }

    /**
     * Hiding here relies on every started page reaching onPageFinished.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        waitingView.visibility = View.GONE
    }
}
