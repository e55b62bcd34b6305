package com.elvavia.pdfreader.ui.extension

import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Maps the raw screen brightness setting (0-255) to the percentage a brightness slider shows.
 */
internal object BrightnessLookup {
    private const val R = 0.5
    private const val A = 0.17883277
    private const val B = 0.28466892
    private const val C = 0.55991073

    /**
     * With gamma, the slider is on the perceptual (gamma) curve that the system slider uses from
     * API 28, so a raw 128 gives 87 rather than 50; without it the raw value is scaled linearly.
     * A raw value outside 0-255 is clamped.
     */
    fun lookup(raw: Int, gamma: Boolean): Int {
        val linear = raw.coerceIn(0, 255) / 255.0
        if (!gamma) return (linear * 100).roundToInt()
        val normalized = linear * 12
        val curve = if (normalized <= 1) sqrt(normalized) * R else A * ln(normalized - B) + C
        return (curve * 100).roundToInt().coerceIn(0, 100)
    }
}
