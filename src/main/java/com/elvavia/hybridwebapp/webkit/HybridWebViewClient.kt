package com.elvavia.hybridwebapp.webkit

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.elvavia.datamanager.DLYDocument
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.extend.streamCover

class HybridWebViewClient(private val nativeInterface: HybridNativeInterface): WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        url?.let { AppSetting.extractWebsiteVersionFromUrl(it) }
        nativeInterface.showLaunchScreen()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        nativeInterface.hideLaunchScreen()
    }

    // Serves GET requests on the "local" scheme from the handlers registered in hostToIntercept
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val scheme = request.url.scheme
        val isLocalScheme = scheme != null && scheme.trim().equals("local", ignoreCase = true)
        if (request.method.equals("get", ignoreCase = true) && isLocalScheme) {
            try {
                // A missing host makes !! throw, and the catch below turns that into a 404.
                val host = request.url.host!!.trim()
                Log.d("host", host)

                val handler = hostToIntercept[host]
                    ?: return response404WithMessage("no resquest response for $host")

                val pathSegments = request.url.pathSegments
                val issueIdPos = pathSegments.indexOf("issue-id")
                // The id must be the segment right after "issue-id". A path ending in "issue-id"
                // falls through to the 404 below.
                if (issueIdPos >= 0 && issueIdPos + 1 < pathSegments.size) {
                    val documentId = pathSegments[issueIdPos + 1]
                    // A non-numeric id makes toInt throw NumberFormatException, which is answered
                    // as a 404 by the catch.
                    val document = nativeInterface.catalogMgr.documentWith(documentId.toInt()) as? DLYDocument
                        ?: return response404WithMessage("no document with issue-id $documentId ")

                    val response = handler(document)
                        ?: return response404WithMessage("no response for $host")
                    request.url.getQueryParameter("jsonp_callback")
                    return WebResourceResponse(response.mime, "UTF-8", response.data)
                }

                return response404WithMessage("bad or not issue-id segments in path")
            } catch (exp:Exception) {
                return response404WithMessage("request throw error : ${exp.localizedMessage}")
            }
        }
        // Requests that are not GET or not on the local scheme load normally.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * The response has no body, so the page only sees the status code and the reason phrase.
     */
    private fun response404WithMessage(msg : String) : WebResourceResponse {
        val response = WebResourceResponse("text/plain", "UTF-8", null)
        // A reason phrase takes ASCII only.
        response.setStatusCodeAndReasonPhrase(404, msg.filter { it.code < 0x80 })
        return response
    }

    val getcover: (DLYDocument) -> URLResponse = {
        URLResponse(data = it.streamCover(), mime = "image/png")
    }

    /**
     * Built lazily, on the first local request. Because of the + operator, an extra handler named
     * "getcover" from nativeInterface replaces the built-in one.
     */
    val hostToIntercept: Map<String, (DLYDocument)->URLResponse?> by lazy {
        mapOf(
            "getcover" to getcover
        ) + (nativeInterface.aditionnalUrlInsterception() ?: emptyMap())
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning true stops the WebView from loading the link itself.
        return if (request.url.toString().startsWith("mailto", true)) {
            nativeInterface.openExternalMailer(request.url.toString())
            true
        } else if (request.url.toString().startsWith("tel", true)) {
            nativeInterface.openExternalDial(request.url.toString())
            true
        } else {
            super.shouldOverrideUrlLoading(view, request)
        }
    }

    /**
     * This String overload is the one older Android versions call. It applies the same mailto and
     * tel rules.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return if (url.startsWith("mailto", true)) {
            nativeInterface.openExternalMailer(url)
            true
        } else if (url.startsWith("tel", true)) {
            nativeInterface.openExternalDial(url)
            true
        } else {
            super.shouldOverrideUrlLoading(view, url)
        }
    }
}
