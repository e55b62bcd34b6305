/*
 * Lists what the native host must supply to HybridJSInterface: catalog, reader and activity
 * access, JavaScript execution, and callbacks for navigation, animations, token changes and failed
 * actions. HybridJSInterface holds one implementation and calls it from its bridge methods.
 */
package com.elvavia.hybridwebapp.webkit

import android.app.Activity
import android.content.Context

import com.elvavia.datamanager.CatalogManager
import com.elvavia.datamanager.DLYDocument
import com.elvavia.datamanager.Document
import com.elvavia.hybridwebapp.tools.HybridAppBonus
import com.elvavia.hybridwebapp.tools.HybridAppReader

import java.util.Observable

/**
 * This interface sets the contracts that have to be implemented on the native side.
 *
 * The HybridJSInterface uses this interface to communicate with the GUI (buttons, other layouts, etc).
 */
interface HybridNativeInterface {
    /**
     * Set to true by HybridJSInterface once device information has been sent to the page.
     */
    var appInCache: Boolean
    val catalogMgr: CatalogManager
    val reader: HybridAppReader
    val context: Context
    val bonus: HybridAppBonus
    val currentActivity: Activity
    val tokenChangeObservable: Observable

    /**
     * Receives snippets built by HybridJSInterface.callJs.
     */
    fun executeJS(javascript: String)
    fun aditionnalUrlInsterception(): Map<String, (DLYDocument) -> URLResponse?>?
    fun toastMessage (messageId: Int)
    fun toastMessage(message: String)
    fun updateReadingState(document: Document, isReading: Boolean)
    fun summaryView(json: String)
    fun otherWebView(json: String)
    fun openExternalDial(url: String)
    fun openExternalMailer(url: String)
    fun openSettingsActivity()
    fun tokenChange(newToken: Token?)
    fun hybridAnimation(withType: HybridAnimationType, duration: Long, delay: Long)
    fun prepareAnimation()
    fun hideLaunchScreen()
    fun showLaunchScreen()
    fun cancelHybridAnimation()
    /**
     * Called both when a named action is missing and when it throws; action holds a label such as
     * "name(data)".
     */
    fun nativeActionNotFound(action: String, data: String? = null,  callback: String? = null)
}
