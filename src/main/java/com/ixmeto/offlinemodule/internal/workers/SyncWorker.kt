/*
 * A WorkManager coroutine worker that refreshes local data from the remote source. doWork runs two
 * concurrent jobs on the IO dispatcher. One stores the fetched app manifest. The other looks up
 * each stored module id remotely and starts a background download for any module not yet
 * installed.
 */
package com.ixmeto.offlinemodule.internal.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.data.repository.RemoteDataSource
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.downloadBackground
import com.ixmeto.offlinemodule.internal.utilities.insert
import com.ixmeto.offlinemodule.internal.utilities.ioScope
import com.ixmeto.offlinemodule.internal.utilities.isInstalled
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SyncWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    companion object {
        private const val TAG = "SyncWorker"
    }

    private suspend fun syncAppManifest() {
        // Nothing is stored when the remote call returns null.
        RemoteDataSource.getAppManifest()?.insert()
    }

    private suspend fun syncOfflineModule() {
        val moduleIdList = OfflineModuleRepository.getAllModuleId()
        Logger.d(TAG, "syncOfflineModule -> moduleIdList=$moduleIdList")
        // Each module gets its own coroutine from ioScope(), and runCatching keeps a failed lookup
        // or download inside that one coroutine; an empty id list launches nothing.
        moduleIdList.forEach { moduleId ->
            ioScope().launch {
                runCatching {
                    // Uses the fixed value "prod" and a null third argument; a null result skips
                    // the module.
                    RemoteDataSource.getModuleInfo("prod", moduleId, null)?.let {
                        if (!it.isInstalled()) {
                            Logger.d(TAG, "syncOfflineModule -> auto start download $it")
                            it.downloadBackground()
                        }
                    }
                }
            }
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Logger.d(TAG, "doWork")
        try {
            launch { syncAppManifest() }
            launch { syncOfflineModule() }
            // withContext waits for both launched children to finish before this result is
            // returned.
            return@withContext Result.success()
        } catch (e: Exception) {
            Logger.d(TAG, "ex=$e")
        }
        return@withContext Result.failure()
    }
}
