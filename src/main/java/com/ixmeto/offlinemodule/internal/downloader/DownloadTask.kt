/*
 * Runs one module's download as a lazily started coroutine job and mirrors its lifecycle in
 * currentState. start() marks the task Pending and hands it to DownloadManager.enqueue. run()
 * starts downloadJob by joining it. The job requests downloadPath with a range-check header, picks
 * a RangeDownloader or NormalDownloader from the response, downloads, then installs the manifest.
 * Succeed and Failed outcomes call DownloadManager.dequeue, stop() cancels the job, and progress()
 * polls the current downloader into a flow.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.api.apiService
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.RANGE_CHECK_HEADER
import com.ixmeto.offlinemodule.internal.utilities.closeQuietly
import com.ixmeto.offlinemodule.internal.utilities.downloadFile
import com.ixmeto.offlinemodule.internal.utilities.install
import com.ixmeto.offlinemodule.internal.utilities.isSupportRange
import com.ixmeto.offlinemodule.internal.utilities.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flatMapConcat

internal class DownloadTask(
    val mppManifest: MppManifest,
    private val coroutineScope: CoroutineScope
) {
    private val TAG = "DownloadTask[${mppManifest.moduleId}]"
    private var downloader: Downloader? = null
    private val progressFlow = MutableStateFlow(0)
    /**
     * Catches exceptions that escape the job, such as those thrown by apiService.download or the
     * downloadPath null check, which run before the try. It marks the task Failed, except for
     * cancellations, which stop() reports as Stopped.
     */
    private val errorHandler = CoroutineExceptionHandler { _, e ->
        if (e !is CancellationException) {
            coroutineScope.launch { notifyFailed() }
        }
    }
    /**
     * LAZY means no request is made until run() joins this job. Once the job has completed or been
     * cancelled, joining it again returns at once and does not restart the download.
     */
    private val downloadJob =
        coroutineScope.launch(errorHandler + Dispatchers.IO, start = CoroutineStart.LAZY) {
            // start download
            Logger.d(TAG, "downloadJob -> start")
            val res = apiService.download(mppManifest.downloadPath!!, RANGE_CHECK_HEADER)
            try {
                if (!res.isSuccessful || res.body() == null) {
                    throw RuntimeException("request failed")
                }
                // The response to the range-check request decides the strategy: a range-capable
                // server gets RangeDownloader, any other gets NormalDownloader.
                downloader =
                    if (res.isSupportRange()) RangeDownloader(
                        mppManifest,
                        coroutineScope
                    ) else NormalDownloader(mppManifest, coroutineScope)
                // The state becomes Downloading only after a usable response, so isStarted stays
                // false while the request is in flight.
                notifyStarted()
                withContext(Dispatchers.IO) { downloader?.download(res) }
                // A finished download still counts as Failed when install() returns false.
                if (mppManifest.install()) {
                    notifySucceed()
                } else {
                    notifyFailed()
                }
            } catch (e: Exception) {
                Logger.d(TAG, "downloadJob -> e:$e")
                // A CancellationException here comes from stop(). Skipping notifyFailed keeps the
                // Stopped state that stop() sets.
                if (e !is CancellationException) {
                    notifyFailed()
                }
            } finally {
                // Runs on every path, including cancellation and install failure, so the response
                // is always released.
                res.closeQuietly()
            }
            Logger.d(TAG, "downloadJob -> end")
        }

    /**
     * Until a downloader has been chosen, this reports a default Progress().
     */
    suspend fun currentProgress() = downloader?.currentProgress() ?: Progress()
    var currentState: DownloadState = DownloadState.IDLE
        private set
    private val isStarted: Boolean get() = currentState.isStarted()
    private fun notifyFailed() {
        currentState = DownloadState.Failed
        Logger.d(TAG, "currentState=$currentState")
        DownloadManager.dequeue(this)
    }

    private fun notifyPending() {
        currentState = DownloadState.Pending
        Logger.d(TAG, "currentState=$currentState")
    }

    private fun notifyStarted() {
        currentState = DownloadState.Downloading
        Logger.d(TAG, "currentState=$currentState")
    }

    private fun notifyStopped() {
        currentState = DownloadState.Stopped
        Logger.d(TAG, "currentState=$currentState")
    }

    private fun notifySucceed() {
        currentState = DownloadState.Succeed
        Logger.d(TAG, "currentState=$currentState")
        DownloadManager.dequeue(this)
    }

    val isFailed: Boolean get() = currentState.isFailed()
    val isSucceed: Boolean get() = currentState.isSucceed()
    suspend fun join() {
        Logger.d(TAG, "downloadJob -> await")
        downloadJob.join()
    }

    /**
     * Each value from progressFlow starts a fresh polling flow, and flatMapConcat runs these one
     * after another. With the default interval of 200, a caller sees one value roughly every 200
     * ms.
     */
    fun progress(
        interval: Long = 200L,
        endWhenDownload: Boolean = true,
    ) = progressFlow.flatMapConcat {
        // Records whether a value has been sent, so the end-of-task check can never suppress the
        // first value.
        var emit = false
        channelFlow {
            if (!currentCoroutineContext().isActive) return@channelFlow
            var progress = currentProgress()
            while (true) {
                // At least one value is always sent. With endWhenDownload, polling stops once the
                // task has ended (isEnd also counts a queued task, hence !isStarted). Otherwise it
                // continues until progress is complete.
                if (emit && currentState.isEnd() && !isStarted && endWhenDownload) return@channelFlow
                send(progress)
                emit = true
                // Complete progress ends polling whatever endWhenDownload is set to.
                if (progress.isComplete()) return@channelFlow
                delay(interval)
                if (!currentCoroutineContext().isActive) return@channelFlow
                progress = currentProgress()
            }
        }
    }

    fun remove(deleteFile: Boolean = true) {
        // stop() only launches its work. DownloadManager.remove and the file deletion therefore
        // run without waiting for the cancellation.
        stop()
        DownloadManager.remove(this)
        if (deleteFile) {
            mppManifest.downloadFile().delete()
        }
    }

    suspend fun run() {
        Logger.d(TAG, "run -> downloadJob isActive:${downloadJob.isActive}")
        if (!downloadJob.isActive) {
            downloadJob.join()
        } else {
            Logger.d(TAG, "run -> downloadJob already active")
        }
    }

    fun start(force: Boolean = false) = apply {
        // force is passed unchanged to DownloadManager.enqueue.
        if (!downloadJob.isActive) {
            // Undispatched, so Pending is set before the caller can join and finish the download.
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                notifyPending()
                try {
                    DownloadManager.enqueue(this@DownloadTask, force)
                } catch (e: Exception) {
                    if (e !is CancellationException) {
                        notifyFailed()
                    }
                }

            }
        } else {
            Logger.d(TAG, "start -> already running")
        }
    }

    fun stop() {
        coroutineScope.launch {
            // Only a task in a started state is dequeued and cancelled. An idle or Pending task
            // keeps its state.
            if (isStarted) {
                DownloadManager.dequeue(this@DownloadTask)
                downloadJob.cancel()
                notifyStopped()
            }
        }
    }
}
