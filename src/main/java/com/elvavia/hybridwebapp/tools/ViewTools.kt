/*
 * Extension functions that show a short toast built from a custom layout, placed at the top of the
 * screen at a dimension offset. The resource-id overload looks up the string and passes it to the
 * text overload.
 */
package com.elvavia.hybridwebapp.tools

import android.app.Activity
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import com.elvavia.hybridwebapp.R

internal fun Activity.styledToastMessage(messageId: Int) {
    val message = getString(messageId)
    return styledToastMessage(message)
}

internal fun Activity.styledToastMessage(message: String) {
    // Posting to the UI thread lets these functions be called from background threads.
    runOnUiThread {
        val view = layoutInflater.inflate(R.layout.view_toast, null)
        view.findViewById<TextView>(R.id.text).text = message
        val toast = Toast(this)
        toast.setGravity(Gravity.TOP, 0, resources.getDimensionPixelOffset(R.dimen.toastTopOffset))
        toast.duration = Toast.LENGTH_SHORT
        toast.view = view
        toast.show()
    }
}
