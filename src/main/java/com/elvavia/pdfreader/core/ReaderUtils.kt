package com.elvavia.pdfreader.core

import android.content.Context
import android.content.SharedPreferences

object ReaderUtils {
    /**
     * The reader's own settings (LAYOUT_MODE, SCROLL_DIRECTION, SCROLL_MODE, THEME_MODE), apart
     * from the app's default preferences.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("pdfreader", Context.MODE_PRIVATE)
}
