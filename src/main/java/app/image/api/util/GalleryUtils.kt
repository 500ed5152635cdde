/*
 * Adds media to the gallery by inserting a MediaStore row and streaming the content into the URI
 * the resolver returns. getVideoSavePath gives a download target in app-specific storage.
 * saveVideo later copies that file into the gallery.
 */
package app.image.api.util

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Puts pictures and videos into the phone's gallery (MediaStore). */
object GalleryUtils {

    /**
     * Returns false when the row cannot be inserted, when the stream cannot be opened, or when
     * compress fails. The JPEG is written at quality 100.
     */
    fun saveImage(context: Context, bitmap: Bitmap): Boolean {
        val values = ContentValues().apply {
            // The display name is built from epoch milliseconds, in the form IMG_<millis>.jpg.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_${System.currentTimeMillis()}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        return context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) } ?: false
    }

    /** A new file in the app's movies folder for a video being downloaded. */
    fun getVideoSavePath(context: Context): String =
        File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "VID_${System.currentTimeMillis()}.mp4").absolutePath

    /**
     * Copies the file byte for byte under its own name. The method returns nothing, so a failed
     * insert or a null stream is not reported to the caller.
     */
    fun saveVideo(context: Context, file: File) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        }
        val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return
        // The output stream is closed after the input stream, because the use blocks are nested.
        context.contentResolver.openOutputStream(uri)?.use { output -> file.inputStream().use { it.copyTo(output) } }
    }
}
