package com.ixmeto.webview.pool

import android.app.Activity
import android.content.MutableContextWrapper
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.util.ViewSnapshot
import lib.common.core.util.LogUtil
import java.util.TimerTask

object BlankChecker {

    private val tag = BlankChecker::class.java.simpleName

    private var config: BlankCheckConfig = BlankCheckConfig()

    private val timer = Handler(Looper.getMainLooper())

    fun start(webView: XSWebView, callback: (Boolean) -> Unit) {
        LogUtil.log("$tag Start WebView:${webView} config:$config")
        // Only the latest start reports, because any pending check is cancelled.
        timer.removeCallbacksAndMessages(null)
        // 延迟3秒后检测
        timer.postDelayed(BlankCheckTask(webView, callback), 3000L)
    }

    fun stop() {
        timer.removeCallbacksAndMessages(null)
    }

    private class BlankCheckTask(
        private val webView: XSWebView,
        private val callback: (Boolean) -> Unit
    ) :
        TimerTask() {

        override fun run() {
            LogUtil.log("$tag BlankCheckTask WebView:${webView}}")
            // The snapshot is taken on the view's UI thread.
            webView.post {
                runCheck()
            }
        }

        private fun runCheck() {
            var context = webView.context
            if (context is MutableContextWrapper) {
                context = context.baseContext
            }
            // A pooled view whose base context is the application, or whose Activity is gone, is
            // skipped and the callback never fires.
            if (context is Activity && !context.isDestroyed && !context.isFinishing) {
                val t1 = System.currentTimeMillis()
                val bitmap = ViewSnapshot.snapshot(
                    webView,
                    config.scaleRatio,
                    Bitmap.Config.RGB_565
                )
                // A null snapshot also means the callback is never invoked.
                if (bitmap != null) {
                    val isBlank = isBlank(bitmap)
                    // The bitmap is recycled only after the result is computed and must not be
                    // touched afterwards.
                    bitmap.recycle()
                    callback.invoke(isBlank)

                    val t2 = System.currentTimeMillis()
                    LogUtil.log("$tag BlankCheckTask Check End IsBlank:${isBlank} Cast${t2 - t1}ms WebView:$webView")
                }
            }
        }
    }

    private fun isBlank(bitmap: Bitmap): Boolean {
        LogUtil.log("$tag Check")
        val width = bitmap.width
        val height = bitmap.height
        var whitePixelCount = 0f
        for (x in 0 until width) {
            for (y in 0 until height) {
                val pixel = bitmap.getPixel(x, y)
                // Only exact white counts; near-white pixels are treated as content.
                if (pixel == Color.WHITE) {
                    whitePixelCount += 1f
                }
            }
        }
        LogUtil.log("$tag width:$width height:$height whitePixelCount:$whitePixelCount")
        // Example: a 30x50 bitmap with 1499 white pixels gives 99.93%, above 99.9, so it is blank.
        // A zero-size bitmap gives NaN, which never counts as blank.
        val whiteRate = whitePixelCount / (width * height) * 100
        LogUtil.log("$tag Check End White Rate:$whiteRate%")
        return if (whiteRate > config.checkRate) {
            true
        } else {
            false
        }
    }
}
