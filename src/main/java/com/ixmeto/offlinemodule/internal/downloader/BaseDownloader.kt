/*
 * Decides whether a manifest's file must be fetched and reports download progress. prepareDownload
 * looks at the response headers and at any file already on disk. A file whose MD5 matches the
 * manifest counts as complete; otherwise the file is deleted and the shadow file is recreated.
 * Progress queries go through an actor coroutine that copies the current size fields into one
 * shared Progress object, and currentProgress waits for that answer.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.MD5
import com.ixmeto.offlinemodule.internal.utilities.contentLength
import com.ixmeto.offlinemodule.internal.utilities.downloadDir
import com.ixmeto.offlinemodule.internal.utilities.downloadFile
import com.ixmeto.offlinemodule.internal.utilities.isChunked
import com.ixmeto.offlinemodule.internal.utilities.recreate
import com.ixmeto.offlinemodule.internal.utilities.shadow
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import okhttp3.ResponseBody
import retrofit2.Response

internal abstract class BaseDownloader @Throws(IOException::class) constructor(
    protected val mppManifest: MppManifest,
    protected val coroutineScope: CoroutineScope,
) : Downloader {
    /**
     * One Progress instance answers every query. The actor overwrites its fields each time, so all
     * callers get the same object back.
     */
    private val progress = Progress()
    private var totalSize = 0L
    private var isChunked = false

    /**
     * Subclasses advance this value as bytes arrive. On a cache hit it is set straight to the
     * content length.
     */
    protected var downloadSize = 0L
    protected val downloadFile = mppManifest.downloadFile()
    protected val downloadShadowFile = downloadFile.shadow()

    /**
     * Queries are handled one at a time, in the order they were sent. The actor runs in
     * GlobalScope on the IO dispatcher, not in coroutineScope.
     */
    override var actor: SendChannel<QueryProgress> = GlobalScope.actor<QueryProgress>(Dispatchers.IO) {
        for (query in this.channel) {
            progress.downloadSize = this@BaseDownloader.downloadSize
            progress.totalSize = this@BaseDownloader.totalSize
            progress.chunked = this@BaseDownloader.isChunked
            query.completableDeferred.complete(progress)
        }
    }

    /**
     * @return true if download required
     */
    protected fun prepareDownload(response: Response<ResponseBody>): Boolean {
        val isChunked = response.isChunked()
        val contentLength = response.contentLength()
        val dir = mppManifest.downloadDir()
        if (!dir.exists() || !dir.isDirectory) {
            dir.mkdirs()
        }
        // True only when the file exists and its MD5 equals the manifest's md5. On a mismatch, or
        // when no file exists, the shadow file is recreated so the fetch starts fresh.
        val useCache = if (downloadFile.exists()) {
            val md5 = MD5.getMD5(downloadFile)
            if (md5 == mppManifest.md5) {
                Logger.d(TAG, "md5 matched, already downloaded")
                true
            } else {
                Logger.d(TAG, "md5 not matched, continue downloaded")
                downloadFile.delete()
                downloadShadowFile.recreate()
                false
            }

        } else {
            downloadShadowFile.recreate()
            false
        }
        // Example: with a content length of 1000, a cache hit sets downloadSize and totalSize to
        // 1000 and returns false. A miss sets totalSize to 1000 and downloadSize to 0, and returns
        // true.
        return if (useCache) {
            downloadSize = contentLength
            totalSize = contentLength
            this.isChunked = isChunked
            false
        } else {
            this.totalSize = contentLength
            downloadSize = 0L
            this.isChunked = isChunked
            true
        }
    }

    /**
     * Suspends until the actor has filled in and returned the shared Progress.
     */
    override suspend fun currentProgress(): Progress {
        val completableDeferred = CompletableDeferred<Progress>()
        val query = QueryProgress(completableDeferred)
        actor.send(query)
        return completableDeferred.await()
    }

    private companion object {
        const val TAG = "Downloader"
    }
}
