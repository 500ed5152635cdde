/*
 * Draws a view into a new bitmap scaled by a percentage. It returns null when the view has no
 * width or height yet.
 */
package com.ixmeto.webview.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import lib.common.core.util.LogUtil

object ViewSnapshot {
    private val TAG = ViewSnapshot::class.java.simpleName

    fun snapshot(view: View, scaleRatio: Int, config: Bitmap.Config): Bitmap? {
        val bitmap: Bitmap
        // A view with zero width or height, such as one not yet laid out, gives null instead of a
        // bitmap.
        if (view.width > 0 && view.height > 0) {
            // scaleRatio is a percent. For example, 50 on a 1080x1920 view gives a ratio of 0.5
            // and a 540x960 bitmap, with the sizes truncated by toInt.
            val ratio = scaleRatio / 100.0f
            // Both scaled sides must be at least 1 pixel, since createBitmap rejects zero sizes.
            bitmap = Bitmap.createBitmap((view.width * ratio).toInt(), (view.height * ratio).toInt(), config)
            val c = Canvas()
            c.setBitmap(bitmap)
            // Scaling the canvas by the same ratio shrinks the whole view to fit the smaller
            // bitmap.
            c.scale(ratio, ratio)
            view.draw(c)

            LogUtil.d("$TAG SnapShot ScaleRatio:$scaleRatio bitmap size:${bitmap.allocationByteCount}")
        } else {
            return null
        }
        return bitmap
    }


}
