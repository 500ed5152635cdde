/*
 * Starts one asynchronous OkHttp call per download on a shared client and streams the body to a
 * file in 8 KB chunks. All callback methods run on OkHttp's threads, so UI work must switch
 * threads itself. A failed call, or an IOException while reading, ends in onDownloadFailed.
 * Otherwise onDownloadSuccess follows the last onDownloading.
 */
package app.image.core.util

import android.content.Context
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object Downloader {
    /**
     * A single lazily built client is reused across downloads, so they share its connection pool
     * and dispatcher.
     */
    private val client by lazy { OkHttpClient() }

    interface Callback {
        fun onDownloadFailed()
        fun onDownloadSuccess(path: String?)
        fun onDownloading(progress: Int)
    }

    /** Downloads [url] into the file [path] on OkHttp's threads, telling [callback] the percent done. */
    fun download(context: Context, url: String, path: String, callback: Callback) {
        client.newCall(Request.Builder().url(url).build()).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onDownloadFailed()

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // A non-2xx status is turned into an IOException, so it takes the same
                        // failure path as a broken stream.
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        // contentLength is -1 when the length is unknown. The total > 0 check
                        // below then suppresses progress reports.
                        val total = it.body!!.contentLength()
                        var done = 0L
                        it.body!!.byteStream().use { input ->
                            File(path).outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                while (true) {
                                    val n = input.read(buffer)
                                    if (n < 0) break
                                    output.write(buffer, 0, n)
                                    done += n
                                    // The percentage is computed in Long before narrowing, so done
                                    // * 100 cannot overflow. For example, 4096 of 8192 bytes gives
                                    // 409600 / 8192 = 50.
                                    if (total > 0) callback.onDownloading((done * 100 / total).toInt())
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    // Any partly written file stays at path after a failure.
                    return callback.onDownloadFailed()
                }
                // Reached only after response.use has closed the body and the file, so the file is
                // complete when success is reported.
                callback.onDownloadSuccess(path)
            }
        })
    }
}
