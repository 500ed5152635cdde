/*
 * Downloads a package body by splitting its length into one, two, three or five contiguous byte
 * ranges, fetching each with its own HTTP Range request in parallel. Each range is written
 * straight into its own slice of the shadow file through a memory-mapped buffer. download runs
 * startDownload only when prepareDownload returns true. startDownload builds the ranges, starts an
 * actor that adds progress into downloadSize, runs the ranges concurrently, closes the actor and
 * renames the shadow file to the final file.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.api.apiService
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.closeQuietly
import com.ixmeto.offlinemodule.internal.utilities.contentLength
import com.ixmeto.offlinemodule.internal.utilities.mappedByteBuffer
import com.ixmeto.offlinemodule.internal.utilities.parallel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Downloads the package in several ranges in parallel, writing each range into the shadow file
 * through a memory-mapped buffer.
 */
internal class RangeDownloader(mppManifest: MppManifest, coroutineScope: CoroutineScope) :
    BaseDownloader(mppManifest, coroutineScope) {
    companion object {
        private const val TAG = "RangeDownloader"
        private const val BUFFER_SIZE = 8192
        private const val MAX_CONNECTION_COUNT = 5
        /**
         * Thresholds: below 512 KiB one connection, below 2 MiB two, below 5 MiB three, otherwise
         * five.
         */
        private const val ONE_CONNECTION_UPPER_LIMIT = 512L * 1024L
        private const val TWO_CONNECTION_UPPER_LIMIT = 512L * 1024L * 4L
        private const val THREE_CONNECTION_UPPER_LIMIT = 512L * 1024L * 10L
    }

    /**
     * Each Range holds its start offset, its length and, in current, the bytes written so far.
     */
    private val ranges = arrayListOf<Range>()

    override suspend fun download(response: Response<ResponseBody>) {
        Logger.d(TAG, "download start")
        try {
            // The initial response is closed in the finally block, whether or not the download ran
            // or threw.
            if (prepareDownload(response)) {
                startDownload(response)
            }
        } finally {
            response.closeQuietly()
        }
        Logger.d(TAG, "download end")
    }

    private suspend fun startDownload(response: Response<ResponseBody>) {
        // Determine the content length to be downloaded with ranges
        val contentLength = response.contentLength()
        // Determine the range count according to the content length
        val rangeCount = determineRangeCount(contentLength)
        Logger.d(TAG, "startDownload -> rangeCount=$rangeCount")
        // Align the ranges; the first range also takes the remainder
        val step = contentLength / rangeCount
        var startOffset = 0L
        var length = 0L
        // For 1,000,003 bytes there are two ranges with a step of 500,001. The first range starts
        // at 0 with length 500,002, taking the remainder of 1. The second starts at 500,002 with
        // length 500,001, so the ranges cover every byte exactly once.
        repeat(rangeCount) { index ->
            startOffset += length
            length = if (index == 0) step + contentLength % rangeCount else step
            ranges.add(Range(startOffset, length, 0L))
        }
        Logger.d(TAG, "startDownload -> ranges=$ranges")
        // Range coroutines send byte counts here instead of writing downloadSize themselves. The
        // actor applies one count at a time, so concurrent ranges do not race on the total.
        val progressChannel = coroutineScope.actor<Int> {
            channel.consumeEach { progress ->
                downloadSize += progress
            }
        }
        try {
            ranges.parallel(concurrency = rangeCount) { range ->
                download(range, mppManifest, progressChannel)
            }
        } finally {
            // Closing after every range has finished, or one has failed, lets the actor drain the
            // remaining progress and end.
            progressChannel.close()
        }
        // Finally, rename the shadow file
        downloadShadowFile.renameTo(downloadFile)
    }

    // Download a single range
    private suspend fun download(
        range: Range,
        mppManifest: MppManifest,
        progressChannel: SendChannel<Int>
    ) = coroutineScope {
        async(Dispatchers.IO) {
            val downloadPath = mppManifest.downloadPath!!
            // The end of a Range header is inclusive, hence the minus one. Start 500,002 with
            // length 500,001 gives bytes=500002-1000002.
            val rangeHeader = "bytes=${range.startOffset}-${range.startOffset + range.contentLength - 1}"
            val headers = mapOf("Range" to rangeHeader)
            val downloadResponse = apiService.download(downloadPath, headers)
            // A failed status or missing body throws, failing this range's coroutine instead of
            // writing nothing silently.
            if (!downloadResponse.isSuccessful || downloadResponse.body() == null) {
                downloadResponse.closeQuietly()
                throw RuntimeException("Request failed!")
            }
            downloadResponse.body()?.use {
                it.byteStream().use { inputStream ->
                    val mappedByteBuffer =
                        downloadShadowFile.mappedByteBuffer(range.startOffset, range.contentLength)
                    val buffer = ByteArray(BUFFER_SIZE)
                    var byteCount = inputStream.read(buffer)
                    // The loop ends at end of stream (-1) or when the coroutine is cancelled.
                    while (isActive && byteCount != -1) {
                        mappedByteBuffer.put(buffer, 0, byteCount)
                        range.current += byteCount
                        // The actor is created with default capacity, so send suspends until the
                        // actor receives the count.
                        progressChannel.send(byteCount)
                        byteCount = inputStream.read(buffer)
                    }
                }
            }
        }.await()
    }

    private fun determineRangeCount(contentLength: Long): Int {
        return when {
            contentLength < ONE_CONNECTION_UPPER_LIMIT -> 1
            contentLength < TWO_CONNECTION_UPPER_LIMIT -> 2
            contentLength < THREE_CONNECTION_UPPER_LIMIT -> 3
            else -> MAX_CONNECTION_COUNT
        }
    }
}
