/*
 * Renders a delivery id as a black-on-white Code 128 bitmap. ZXing encodes the id into a bit
 * matrix from the 600 by 150 size asked for, and the bitmap takes the matrix's own width and
 * height.
 */
package com.elvavia.adeliverycore

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

object BarCode {
    private const val WIDTH = 600
    private const val HEIGHT = 150

    /**
     * The delivery id as a Code 128 bar code, black on white; null when it cannot be encoded.
     */
    fun generate(deliveryId: String): Bitmap? {
        val matrix = try {
            MultiFormatWriter().encode(deliveryId, BarcodeFormat.CODE_128, WIDTH, HEIGHT)
        } catch (e: WriterException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
        // The matrix is read row by row: index i is column i % width and row i / width, so with a
        // width of 600, index 601 is column 1 of row 1.
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix.get(it % matrix.width, it / matrix.width)) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }
}
