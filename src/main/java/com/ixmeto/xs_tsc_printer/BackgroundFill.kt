/*
 * Flattens a bitmap's transparency onto a solid colour and returns a new ARGB_8888 copy of the
 * same size, leaving the source untouched.
 */
package com.ixmeto.xs_tsc_printer

import android.graphics.Bitmap
import android.graphics.Canvas

/** Draws a bitmap over an opaque colour, so its transparent pixels take that colour. */
object BackgroundFill {
    fun fill(color: Int, bitmap: Bitmap): Bitmap {
        val filled = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(filled)
        canvas.drawColor(color)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        return filled
    }
}
