/*
 * Downloads the PDF at the URL extra on a background thread and renders every page to a bitmap as
 * wide as the screen. On the UI thread the bitmaps are added as ImageViews to a vertical list
 * inside a ScrollView. The whole document is rendered before anything is shown, and a failure
 * anywhere in the download or the rendering shows a toast instead.
 */
package com.ixmeto.xs_webview_plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.URL
import kotlin.concurrent.thread
import lib.common.core.util.ToastUtil

/** Shows the PDF at a URL, its pages one below the other. */
class PdfActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pages = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(pages) })
        val url = intent.getStringExtra(KEY_URL)
        thread {
            runCatching {
                // The file name is fixed, so each load overwrites the previous download in the
                // cache directory.
                val file = File(cacheDir, "pdf_page.pdf")
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                val width = resources.displayMetrics.widthPixels
                PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                    (0 until renderer.pageCount).map { i ->
                        renderer.openPage(i).use { page ->
                            Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888).apply {
                                // A page renders without a background, so the bitmap is filled
                                // with white first; otherwise its blank areas would stay
                                // transparent.
                                eraseColor(Color.WHITE)
                                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            }
                        }
                    }
                }
            }.onSuccess { bitmaps ->
                runOnUiThread { bitmaps.forEach { pages.addView(ImageView(this).apply { setImageBitmap(it); adjustViewBounds = true }) } }
            }.onFailure {
                runOnUiThread { ToastUtil.show(this, "PDF 加载失败") }
            }
        }
    }

    companion object {
        private const val KEY_URL = "key_url"

        fun navigate(url: String, context: Context) {
            val intent = Intent(context, PdfActivity::class.java).putExtra(KEY_URL, url)
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
