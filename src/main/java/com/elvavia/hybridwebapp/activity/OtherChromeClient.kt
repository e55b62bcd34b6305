/*
 * WebView chrome client whose console hook returns false, leaving each JavaScript console message
 * to the WebView's default handling.
 */
package com.elvavia.hybridwebapp.activity

import android.app.Activity
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import androidx.appcompat.app.AlertDialog

import com.elvavia.hybridwebapp.R

/**
 * Redefines the ability to receive JS Console messages. For example, data on JS errors.
 * @param activity The nullable caller Activity.
 */
open class OtherChromeClient(private val activity: Activity?) : WebChromeClient() {

    private fun displayConsoleMessage(consoleMessage: ConsoleMessage) {
        // Formats source, line and text through the activity's string template; with no activity,
        // the fixed fallback text is logged instead.
        val message: String = activity?.getString(
            R.string.consoleMessageTemplate,
            consoleMessage.sourceId(),
            consoleMessage.lineNumber(),
            consoleMessage.message()
        ) ?: "error get message"
        Log.e("Other-JS", message)

        // The dialog needs an activity and the UI thread, so it is skipped when activity is null.
        activity?.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(R.string.consoleMessageTitle)
                .setMessage(message)
                .setPositiveButton(R.string.hybrid_ok, null)
                .show()
        }
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage) = false
}
