/*
 * Bridges a hybrid web page and native Android code: the page calls the @JavascriptInterface
 * methods, and native code answers by running JavaScript built by callJs through
 * HybridNativeInterface.executeJS. The nativeAction overloads look up a public method by name via
 * reflection and run it on the UI thread, so subclasses can add actions without new bridge entry
 * points. The token stored by tokenChange is state shared with documentMainAction, which starts a
 * download only once a token exists. Store price, purchase and restore requests go through
 * HybridStoreHandler, whose asynchronous results come back to a callback name chosen by the page.
 */
package com.elvavia.hybridwebapp.webkit

import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface

import com.elvavia.datamanager.Document
import com.elvavia.documentdownloader.DocumentDownloader
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.R
import com.elvavia.hybridwebapp.extend.downloadWithToken
import com.elvavia.hybridwebapp.extend.get

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

import org.json.JSONObject

/**
 * This object is the interface between the native code and the JavaScript code of the hybrid web application.
 *
 * You can extend it to add your specific methods; the web application reaches them by name
 * through nativeAction.
 */
open class HybridJSInterface(protected val nativeInterface: HybridNativeInterface) {

    /**
     * Null until tokenChange receives a complete payload, and kept unchanged when a later payload
     * is incomplete.
     */
    private var token: Token? = null

    private val storeHandler = HybridStoreHandler(nativeInterface)

    /**
     * Builds a snippet that calls window.<jsFuncName>.componentFn inside
     * window.<jsFuncName>.zone.run, passing param as one single-quoted string; single quotes are
     * swapped for a marker string so they cannot end the literal, and the page side has to map the
     * marker back.
     */
    fun callJs(jsFuncName: String, param: String = "") {
        // Backslashes are doubled so the JavaScript string literal hands the page param unchanged.
        val js = "window.$jsFuncName.zone.run(() => {window.$jsFuncName.componentFn('${param.replace("\\", "\\\\").replace("'", "@_#_@")}');});"

        nativeInterface.executeJS(js)
    }

    @JavascriptInterface
    fun nativeAction(fctName: String) {
        //Every method we invoke must be executed on the ui thread
        nativeInterface.currentActivity.runOnUiThread {
            // Used only in log messages and in the report to nativeActionNotFound.
            val functionAsString =  "$fctName()"
            try {
                val function: Method = bridgeMethod(fctName)
                // Inside this lambda, this is still the bridge instance, so the action runs on the
                // same object and can use its token and storeHandler.
                function.invoke(this)
            } catch (e: NoSuchMethodException) {
                Log.e(TAG, "Could not find function: $functionAsString")
                nativeInterface.nativeActionNotFound(functionAsString)
            } catch (e: InvocationTargetException) {
                Log.e(TAG, "Function invocation failed: $functionAsString\nThis may be caused by an error thrown by the function")
                // A method that exists but throws is reported through the same not-found callback,
                // so the native side cannot tell the two failures apart.
                nativeInterface.nativeActionNotFound(functionAsString)
            }
        }
    }

    @JavascriptInterface
    fun nativeAction(fctName: String, data: String) {
        //Every method we invoke must be executed on the ui thread
        nativeInterface.currentActivity.runOnUiThread {
            val functionAsString =  "$fctName(data)"
            try {
                val function: Method = bridgeMethod(fctName, String::class.java)
                function.invoke(this, data)
            } catch (e: NoSuchMethodException) {
                Log.e(TAG, "Could not find function: $functionAsString")
                nativeInterface.nativeActionNotFound(functionAsString, data)
            } catch (e: InvocationTargetException) {
                Log.e(TAG, "Function invocation failed: $functionAsString\nThis may be caused by an error thrown by the function")
                nativeInterface.nativeActionNotFound(functionAsString, data)
            }
        }
    }

    @JavascriptInterface
    fun nativeAction(fctName: String, data: String, callbackName:String) {
        //Every method we invoke must be executed on the ui thread
        nativeInterface.currentActivity.runOnUiThread {
            val functionAsString =  "$fctName(data, callback)"
            try {
                val function: Method = bridgeMethod(fctName, String::class.java, String::class.java)
                function.invoke(this, data, callbackName)
            } catch (e: NoSuchMethodException) {
                Log.e(TAG, "Could not find function: $functionAsString")
                nativeInterface.nativeActionNotFound(functionAsString, data, callbackName)
            } catch (e: InvocationTargetException) {
                Log.e(TAG, "Function invocation failed: $functionAsString\nThis may be caused by an error thrown by the function")
                nativeInterface.nativeActionNotFound(functionAsString, data, callbackName)
            }
        }
    }

    /**
     * getMethod finds only public methods, including inherited ones; the declaringClass check then
     * rejects those declared outside HybridJSInterface and its subclasses, such as toString or
     * hashCode from Object, by throwing the same NoSuchMethodException the callers already handle.
     */
    private fun bridgeMethod(fctName: String, vararg parameterTypes: Class<*>): Method {
        val function: Method = this.javaClass.getMethod(fctName, *parameterTypes)
        if (!HybridJSInterface::class.java.isAssignableFrom(function.declaringClass)) {
            throw NoSuchMethodException(fctName)
        }
        return function
    }

    @JavascriptInterface
    fun defineDeviceToken() {
        //Device Token
        val settingsFieldsObject = JSONObject()

        try {
            // If the device token cannot be obtained, the method returns here: the page gets no
            // device information and appInCache stays unchanged.
            val deviceToken =  DocumentDownloader.deviceToken(null)
            settingsFieldsObject.put("device_token", deviceToken)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        //Device informations
        val version = getApplicationVersion()
        settingsFieldsObject.put("device_description",  Build.MODEL)
        settingsFieldsObject.put("device_os",  "Android ${Build.VERSION.RELEASE}")

        //Phenix informations
        settingsFieldsObject.put("app_id", AppSetting.appId)
        settingsFieldsObject.put("api_key", AppSetting.apiKey)
        settingsFieldsObject.put("api_url", AppSetting.phenixUrl)
        // For example, versionName "1.2" and versionCode 12 give "1.2 (12)".
        settingsFieldsObject.put("app_version", "${version.versionName} (${version.versionCode})")
        settingsFieldsObject.put("angular_version", "${AppSetting.currentVersion}")

        val param = settingsFieldsObject.toString()

        callJs(jsFuncName = "deviceApllicationInformation", param = param)

        //Set the appInCache flag to true
        nativeInterface.appInCache = true

    }

    private fun getApplicationVersion(): AppVersion {
        // Reads the app's generated BuildConfig class by reflection, so with package name
        // "com.example.app" it loads "com.example.app.BuildConfig"; the static fields are read
        // with a null receiver.
        val classDefinition = Class.forName(nativeInterface.context.packageName + ".BuildConfig")
        val versionCodeObj: Field = classDefinition.getField("VERSION_CODE")
        val versionNameObj: Field = classDefinition.getField("VERSION_NAME")
        val versionCode = versionCodeObj.get(null) as Int
        val versionName = versionNameObj.get(null) as String
        return AppVersion(versionCode, versionName)
    }

    @JavascriptInterface
    fun goToNativeView (input: String) {
        // Only the exact value "settings" opens the settings screen; every other value is passed
        // to otherWebView unchanged.
        if (input == "settings") {
            nativeInterface.openSettingsActivity()
        }
        else {
            nativeInterface.otherWebView(input)
        }
    }

    @JavascriptInterface
    fun documentMainAction (json: String) {
        Log.d("documentAction", json)
        val jsonIssue = JSONObject(json)
        // The JSON is resolved to a catalog document; if none matches, nothing happens.
        val dly = nativeInterface.catalogMgr.get(jsonIssue) ?: return
        // One action with three outcomes: open a readable document, cancel a running download, or
        // start a download.
        if (dly.checkReadable()) {
            nativeInterface.reader.read(dly)
        }
        else {
            if (nativeInterface.catalogMgr.inDownloading.contains(dly)) {
                dly.cancelDownload()
            } else {
                // Without a token from tokenChange, the download request is silently ignored.
                token?.let {
                    dly.downloadWithToken(it)
                }
            }

        }
    }

    @JavascriptInterface
    fun documentSecondAction (json: String) {
        val jsonIssue = JSONObject(json)
        val dly = nativeInterface.catalogMgr.get(jsonIssue) ?: return
        // Deletes a document once it is readable; otherwise it cancels the download if a
        // downloader is attached.
        if (dly.checkReadable()) {
            nativeInterface.catalogMgr.delete(dly)
        }
        else {
            if (dly.downloader != null) {
                dly.cancelDownload()
            }
        }
    }

    @JavascriptInterface
    fun documentSummaryAction(json: String) {
        nativeInterface.summaryView(json)
    }

    @JavascriptInterface
    fun libraryIssues () {
        val issues = nativeInterface.catalogMgr.getAllMetadata()
        Log.d("libraryCatalog", "$issues")
        // Sends all catalog metadata to the page's libraryCatalog function in one call.
        val args = issues.toString()
        callJs("libraryCatalog", args)
    }

    @JavascriptInterface
    fun tokenChange(json: String) {
        val jsonToken = JSONObject(json)
        // Each required key is checked first; a missing key returns before the stored token is
        // replaced.
        if (!jsonToken.has("token")) return
        if (!jsonToken.has("isAuthentified")) return
        if (!jsonToken.has("storeSelected")) return
        val tokenStr = jsonToken.getString("token") ?: return
        val isAuthentified = jsonToken.getBoolean("isAuthentified")

        //Manage storeSelected object
        val jsonStore = jsonToken.getJSONObject("storeSelected") ?: return
        if (!jsonStore.has("id")) return
        if (!jsonStore.has("label")) return

        // get(...).toString() accepts the id as either a JSON number or a string.
        val id = jsonStore.get("id").toString()
        val label = jsonStore.getString("label") ?: return

        val customerHash = jsonToken.optString("customerHash")

        val store = Store(id, label)
        token = Token(tokenStr, isAuthentified, store, customerHash)

        // The native side is notified first, and then the store handler receives the same token.
        nativeInterface.tokenChange(token!!)
        storeHandler.updateSettings(token!!)
    }

    @JavascriptInterface
    fun completeWithRealPrice(json: String, jsCallback: String) {
        try {
            val jsonObjectSent = JSONObject(json)
            storeHandler.askPriceFor(jsonObjectSent) { jsonObject ->
                if (!jsonObject.has("error")) callJs(jsCallback, jsonObject.toString())
            }
        } catch (error: Throwable) {
            // Parse and store errors are only printed, so the page gets no reply.
            error.printStackTrace()
        }
    }

    @JavascriptInterface
    fun purchaseWithOffer(json: String, jsCallback: String) {
        try {
            val jsonObjectSent = JSONObject(json)
            storeHandler.askPurchaseFor(jsonObjectSent, nativeInterface.currentActivity) { jsonObject ->
                callJs(jsCallback, jsonObject.toString())
            }
        } catch (error: Throwable) {
            error.printStackTrace()
        }
    }

    @JavascriptInterface
    fun restorePurchased(json: String, jsCallback: String) {
        try {
            // The restore result is serialized as a whole and sent to the given callback.
            storeHandler.askRestorePurchased { jsonObjects ->
                callJs(jsCallback, jsonObjects.toString())
            }
        } catch (error: Throwable) {
            error.printStackTrace()
        }
    }

    @JavascriptInterface
    fun hybribAnimation(json: String) {
        val jsonAnimation = JSONObject(json)
        if (!jsonAnimation.has("action")) return
        val action = jsonAnimation.getString("action") ?: return
        // optLong yields 0 when the key is missing, so {"action":"push","duration":300} runs PUSH
        // with duration 300 and delay 0.
        val duration = jsonAnimation.optLong("duration")
        val delay = jsonAnimation.optLong("delay")

        // Actions not listed here are ignored.
        when (action) {
            "pop" -> nativeInterface.hybridAnimation(HybridAnimationType.POP, duration, delay)
            "push" -> nativeInterface.hybridAnimation(HybridAnimationType.PUSH, duration, delay)
            "modal" -> nativeInterface.hybridAnimation(HybridAnimationType.MODAL, duration, delay)
            "dismiss" -> nativeInterface.hybridAnimation(HybridAnimationType.DISMISS, duration, delay)
            "cancel" -> nativeInterface.cancelHybridAnimation()
            "prepare" -> nativeInterface.prepareAnimation()
        }
    }

    fun updateReadingState(document: Document, isReading: Boolean) {
        val dlyObject = document.metadata ?: return
        // Fractional states tell reading apart on the page side: 1.5 while reading, 2.0
        // afterwards; the value is written into the document's metadata before it is sent.
        val state = if (isReading) 1.5f else 2.0f
        dlyObject.put("state", state)
        val args = dlyObject.toString()
        callJs("updateDownloadState", args)
    }

    fun updateDownloadState(document: Document) {
        // A status of -1 shows the failure toast, and the -1 state is still sent to the page as
        // long as metadata exists.
        if (document.statusValue == -1f ) {
            nativeInterface.toastMessage(R.string.downloadFailed)
        }
        val state = document.statusValue
        val dlyObject = document.metadata ?: return
        dlyObject.put("state", state)
        val args = dlyObject.toString()
        callJs("updateDownloadState", args)
    }

    /**
     * Open hook with an empty body; subclasses can override it.
     */
    open fun onTokenChanged(token: Token) {}

    companion object {
        private const val TAG = "HybridJSInterface"
    }

}
