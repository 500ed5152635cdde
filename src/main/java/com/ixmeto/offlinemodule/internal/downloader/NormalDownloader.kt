/*
 * A single-stream downloader built on BaseDownloader. It uses prepareDownload, downloadShadowFile,
 * downloadFile and downloadSize from it. The body is copied in 8 KB chunks into the shadow file
 * while downloadSize is counted up. The shadow file is then renamed to the download file.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.closeQuietly
import kotlinx.coroutines.CoroutineScope
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Downloads the package as one stream into the shadow file, then renames it.
 */
internal class NormalDownloader(mppManifest: MppManifest, coroutineScope: CoroutineScope) :
    BaseDownloader(mppManifest, coroutineScope) {

    override suspend fun download(response: Response<ResponseBody>) {
        try {
            // When prepareDownload returns false nothing is written, though the response is still
            // closed below.
            if (prepareDownload(response)) {
                response.body()!!.byteStream().use { input ->
                    downloadShadowFile.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var byteCount = input.read(buffer)
                        while (byteCount != -1) {
                            output.write(buffer, 0, byteCount)
                            // Counts the bytes written so far as each chunk lands, so the count is
                            // current during the download.
                            downloadSize += byteCount
                            byteCount = input.read(buffer)
                        }
                    }
                }
                // The rename runs only after both streams are closed, so downloadFile appears only
                // with complete content.
                downloadShadowFile.renameTo(downloadFile)
            }
        } finally {
            // Closes the response whether the download succeeded, was skipped or threw.
            response.closeQuietly()
        }
    }
}
