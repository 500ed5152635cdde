/*
 * Starts the library by recording the application, its context and version name in top-level
 * properties. In the main process it also sets up logging, schedules background sync and cleanup
 * work and initializes the repository. Any failure is rethrown inside initialize, and launch turns
 * it into a failed Result instead of an exception.
 */
package com.ixmeto.offlinemodule.internal

import android.app.Application
import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.isInMainProcess
import com.ixmeto.offlinemodule.internal.workers.CleanWorker
import com.ixmeto.offlinemodule.internal.workers.SyncWorker

import java.util.concurrent.TimeUnit

object OfflineModuleApp {
    @Suppress("RedundantRunCatching")
    fun launch(context: Context): Result<Unit> = runCatching {
        initialize(context)
    }

    private fun initialize(context: Context) {
        runCatching {
            // This cast throws if the application context is not an Application. The error reaches
            // the caller through launch's Result.
            application = context.applicationContext as Application
            applicationContext = context.applicationContext
            appVersion = applicationContext.packageManager
                .getPackageInfo(applicationContext.packageName, 0)
                .versionName
            // Other processes only get the fields set. Logging, workers and repository setup
            // happen in the main process alone.
            if (application.isInMainProcess()) {
                Logger.w(TAG, "===>   ^_^ welcome to offline module ^_^   <===")
                Logger.w(TAG, "===   [${applicationContext.packageName}] [$appVersion]   ===")
                Logger.initialize()
                enqueueWorkRequest()
                OfflineModuleRepository.initialize()
            }
        }.getOrThrow()
    }

    private fun enqueueWorkRequest() {
        val constraints = Constraints.Builder().apply { setRequiredNetworkType(NetworkType.CONNECTED) }.build()
        // Sync repeats every 30 minutes and runs only while a network is connected. Later launches
        // keep the one schedule.
        val syncRequest = PeriodicWorkRequest.Builder(SyncWorker::class.java, 30, TimeUnit.MINUTES)
            .setConstraints(constraints).build()
        val cleanRequest = OneTimeWorkRequest.Builder(CleanWorker::class.java).build()
        WorkManager.getInstance(applicationContext)
            .enqueueUniquePeriodicWork(SyncWorker::class.java.name, ExistingPeriodicWorkPolicy.KEEP, syncRequest)
        // Unlike the unique sync work, a new cleanup request is enqueued on every main-process
        // launch.
        WorkManager.getInstance(applicationContext).enqueue(cleanRequest)
    }

    private const val TAG = "OfflineModuleApp"
}

/**
 * These three are set by initialize. Reading any of them before launch succeeds throws, because
 * they are lateinit.
 */
lateinit var application: Application

lateinit var applicationContext: Context

lateinit var appVersion: String
