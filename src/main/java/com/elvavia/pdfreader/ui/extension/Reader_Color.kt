/*
 * Resolves a color resource to an int, passing a fresh theme on API 23 and later and using the
 * older single-argument call before that.
 */
package com.elvavia.pdfreader.ui.extension

import android.content.res.Resources
import android.os.Build

fun colorFromResource(resources: Resources, resId: Int): Int {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return resources.getColor(resId, resources.newTheme())
    } else {
        return resources.getColor(resId)
    }
}
