/*
 * A WorkManager coroutine worker whose run, on the IO dispatcher, just logs a warning and reports
 * success.
 */
package com.ixmeto.offlinemodule.internal.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixmeto.offlinemodule.internal.utilities.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CleanWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    companion object {
        private const val TAG = "CleanWorker"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Logger.w(TAG, "doWork")
            return@withContext Result.success()
        } catch (e: Exception) {
            Logger.d(TAG, "ex=$e")
        }

        // Reached only when the try block threw, since a successful run has already returned from
        // withContext.
        return@withContext Result.failure()
    }
}
