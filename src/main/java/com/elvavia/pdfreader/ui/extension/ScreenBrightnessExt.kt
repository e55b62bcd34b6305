/*
 * Reads the system screen brightness setting and converts it for display. On Android 9 and later
 * the raw value is passed to BrightnessLookup.lookup; earlier versions scale it linearly from
 * 0–255 to 0–100. getMaxBrightness reads a PowerManager field by reflection and falls back to the
 * given default.
 */
package com.elvavia.pdfreader.ui.extension

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.Window
import java.lang.reflect.Field

private fun Context.readScreenBrightness(): Int {
    val contentResolver = this.contentResolver
    // Settings.System.getInt without a default throws SettingNotFoundException if the setting is
    // absent.
    val brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
    getMaxBrightness(this, 255)
    // Negative readings are clamped to 0.
    return if (brightness < 0) 0 else brightness
}

internal fun currentScreenBrightness(context: Context): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        BrightnessLookup.lookup(context.readScreenBrightness(), true)
    } else {
        // Linear scaling with rounding, e.g. a raw value of 128 gives 128 / 255 * 100 = 50.2,
        // which rounds to 50.
        Math.rint(context.readScreenBrightness() / 255.0 * 100.0).toInt()
    }
}

internal fun getMaxBrightness(context: Context, defaultValue: Int): Int {
    var max = defaultValue
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    var field: Field? = null
    val fields = powerManager.javaClass.declaredFields
    for (f in fields) {
        // Matches on the exact field name; if no field matches, the default is returned unchanged.
        if (f.name.equals("BRIGHTNESS_ON")) {
            field = f
            break
        }
    }
    if (field != null) {
        // Lets getInt read the field even if it is not public; an IllegalAccessException keeps the
        // default.
        field.isAccessible = true
        try {
            max = field.getInt(powerManager)
        } catch (e: IllegalAccessException) {
            // Ignore
        }
    }
    return max
}

internal fun changeScreenBrightness(window: Window, value: Float) {
}
