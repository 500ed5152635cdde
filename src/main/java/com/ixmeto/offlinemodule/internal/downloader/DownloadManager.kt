/*
 * Keeps registered download tasks keyed by tag and hands queued tasks to three worker coroutines
 * through a channel. A task is registered before it is queued. A worker runs a received task only
 * if it is still registered, so calling dequeue or remove before pickup makes the worker skip it.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.tag
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

internal object DownloadManager {
    private const val TAG = "DownloadManager"

    private const val downloadQueueCapacity = 3

    /**
     * The channel has no buffer, so send suspends until one of the three workers is free to
     * receive.
     */
    internal val channel = Channel<DownloadTask>()
    private val taskMap = ConcurrentHashMap<String, DownloadTask>()

    init {
        GlobalScope.launch {
            repeat(downloadQueueCapacity) {
                // Parallelize execution with 3 workers
                launch { channel.consumeEach { task ->
                    if (contain(task)) task.run()
                } }
            }
        }
    }

    internal fun contain(task: DownloadTask): Boolean {
        return taskMap.containsKey(task.tag())
    }
    fun dequeue(task: DownloadTask) {
        Logger.d(TAG, "dequeue $task")
        taskMap.remove(task.tag())
    }

    /**
     * With isNow set, the task runs in the caller's coroutine and skips the worker queue.
     */
    suspend fun enqueue(task: DownloadTask, isNow: Boolean) {
        Logger.d(TAG, "enqueue startNow=$isNow, task=$task")
        taskMap[task.mppManifest.tag()] = task
        if (isNow) {
            task.run()
        } else {
            channel.send(task)
        }
    }

    fun getTask(tag: String): DownloadTask? {
        val task: DownloadTask? = taskMap[tag]
            Logger.d(TAG, "getTask $task")
        return task
    }

    fun remove(task: DownloadTask) {
        Logger.d(TAG, "remove $task")
        taskMap.remove(task.tag())
    }

}
