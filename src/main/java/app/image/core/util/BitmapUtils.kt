/*
 * Turns Base64 text or a URL into a Bitmap. runCatching turns any exception into a null result.
 */
package app.image.core.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.net.URL

object BitmapUtils {

    /** The picture in [base64]; null when it is not Base64 or not a picture. */
    fun base64ToBitmap(base64: String?): Bitmap? = runCatching {
        // A null or malformed string throws inside runCatching and so gives null. decodeByteArray
        // returns null for bytes that are not a picture.
        Base64.decode(base64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }.getOrNull()

    /** The picture downloaded from [url] (blocks); null when it cannot be read. */
    fun urlToBitmap(url: String): Bitmap? = runCatching {
        // use closes the network stream even when decoding throws.
        URL(url).openStream().use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}
