/*
 * Encodes text with ZXing's QR writer at the highest error correction level. It copies the bit
 * matrix into an ARGB bitmap and, when a logo is given, paints it over the centre.
 */
package com.ixmeto.hanzoscanplugin.core.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrCodeEncoder {
    /** A QR code of [text], [size] pixels square, black on white; [logo], if any, in its middle. */
    @JvmStatic
    fun createQrCode(text: String, size: Int, logo: Bitmap?): Bitmap {
        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H
        )
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        // Width and height are read back from the matrix rather than assumed to equal size.
        val width = matrix.width
        val height = matrix.height
        // Pixels are filled row by row: index it is column it % width and row it / width. For
        // example, with width 200, index 450 is column 50, row 2.
        val pixels = IntArray(width * height) { if (matrix[it % width, it / width]) Color.BLACK else Color.WHITE }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        if (logo != null) {
            // The logo is scaled into the span from 2/5 to 3/5 of each side. For 500 px that is
            // 200 to 300, covering 4% of the area.
            Canvas(bitmap).drawBitmap(logo, null, Rect(width * 2 / 5, height * 2 / 5, width * 3 / 5, height * 3 / 5), null)
        }
        return bitmap
    }
}
