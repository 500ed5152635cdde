/*
 * Adapts the picture picker's ImageEngine to a single loader. Every variant (normal, folder and
 * grid) decodes the whole image through the content resolver and sets it on the ImageView on the
 * calling thread. The second overload ignores its long-image view and its completion callback.
 */
package app.image.api.loader

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView
import java.io.File

object ImageLoader {

    /** The picker's image loader: shows a picture (a file path or a content URI) in a view. */
    fun createEngine(): ImageEngine = object : ImageEngine {
        // Every override delegates to load, so all four paths show the same full-size decode.
        override fun loadImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView)

        override fun loadImage(
            context: Context, url: String, imageView: ImageView,
            longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?
        ) = load(context, url, imageView)

        override fun loadFolderImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView)

        override fun loadGridImage(context: Context, url: String, imageView: ImageView) = load(context, url, imageView)
    }

    private fun load(context: Context, url: String, imageView: ImageView) {
        // A leading slash marks a plain file path, which becomes a file URI. Anything else, such
        // as a content URI from the picker, is parsed as it stands.
        val uri = if (url.startsWith("/")) Uri.fromFile(File(url)) else Uri.parse(url)
        // If openInputStream returns null, the view is left unchanged. use closes the stream after
        // decoding, and a picture that does not decode sets a null bitmap.
        context.contentResolver.openInputStream(uri)?.use { imageView.setImageBitmap(BitmapFactory.decodeStream(it)) }
    }
}
