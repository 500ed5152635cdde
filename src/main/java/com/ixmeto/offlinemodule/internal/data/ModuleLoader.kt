/*
 * Loads an offline module's manifest and reports progress as a stream of load states. load() runs
 * on the given scope and fetches local and remote manifest info in parallel. It then chooses the
 * local copy, an installed remote copy, a background upgrade, or a foreground download. Every step
 * goes through notifyState, which records the state, pushes it to the flow returned by state(),
 * and keeps any new manifest in lastUpdateModule. Callers take a module with getCurrentModule() or
 * switch to the newest one with refresh(), so the module in use changes only when they call these.
 */
package com.ixmeto.offlinemodule.internal.data

import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.download
import com.ixmeto.offlinemodule.internal.utilities.downloadBackground
import com.ixmeto.offlinemodule.internal.utilities.isInstalled
import com.ixmeto.offlinemodule.internal.utilities.isSilenceUpgrade
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * @description 负责模块的加载
 */
class ModuleLoader(private val offlineModule: OfflineModule, private val coroutineScope: CoroutineScope) {

    companion object {
        private const val TAG = "ModuleLoader"
    }

    /**
     * 当前模块
     *  1、启动页面用的是当前模块
     *  2、需要在用户手动或者下载完成后切换到目标模块
     */
    private var currentModule: MppManifest? = null

    /**
     * 最近更新的模块
     *  1、启动页面用的是当前模块
     *  2、需要在用户手动或者下载完成后切换到目标模块
     */
    private var lastUpdateModule: MppManifest? = null

    /**
     * Handle of the running load; load() returns early while it is active, so two loads never
     * overlap through this loader.
     */
    private var loaderJob: Job? = null

    /**
     * Kept beside the flow so notifyState can log the old-to-new transition; starts as IDLE, which
     * also seeds the flow.
     */
    private var currentState: LoadState = LoadState.IDLE()

    private val stateFlow: MutableStateFlow<LoadState> = MutableStateFlow(currentState)

    private fun notifyState(
        state: LoadState,
        percent: Double = 0.0,
        text: String? = "",
        manifest: MppManifest? = null
    ) {
        Logger.d(TAG, "notifyState $currentState -> $state")
        // A manifest is remembered only when it differs from currentModule, so a Succeed carrying
        // the module already in use leaves lastUpdateModule untouched; LOADING and Failed pass no
        // manifest.
        if (manifest != null &&
            manifest != currentModule) {
            lastUpdateModule = manifest
            Logger.w(
                TAG,
                "notifyState -> update lastUpdateModule=$lastUpdateModule, currentModule=${currentModule}"
            )
        }
        // Succeed is always reported as 100 whatever percent was passed; other states take
        // percent, 0.0 by default.
        state.progress = if (state is LoadState.Succeed) 100.0 else percent
        state.progressDesc = text
        currentState = state
        stateFlow.value = state
    }

    /**
     * 获取当前模块
     */
    fun getCurrentModule(): MppManifest? {
        Logger.w(
            TAG,
            "getCurrentModule -> currentModule=$currentModule, lastUpdateModule=$lastUpdateModule"
        )
        // The first call promotes the pending update and clears it; after that the same
        // currentModule is returned until refresh() replaces it.
        if (currentModule == null) {
            currentModule = lastUpdateModule
            lastUpdateModule = null
        }
        return currentModule
    }

    /**
     * 获取最近更新的模块，获取后需要通过 ModuleLoader.refresh 刷新
     */
    fun getLastUpdateModule(): MppManifest? {
        Logger.w(
            TAG,
            "getLastUpdateModule -> lastUpdateModule=$lastUpdateModule"
        )
        return lastUpdateModule
    }

    /**
     * 加载当前模块或者最近更新的模块
     */
    fun load() {
        Logger.d(TAG, "load -> begin")
        if (loaderJob?.isActive == true) {
            Logger.d(TAG, "load -> already active")
            return
        }
        loaderJob?.cancel()
        val errorHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Logger.w(TAG, "load -> errorHandler $exception")
                // Cancellation, for example from loaderJob.cancel(), is not turned into a Failed
                // state; any other exception routed here is.
                if (exception !is CancellationException) {
                    notifyState(LoadState.Failed())
                }
            }
        }
        loaderJob = coroutineScope.launch(errorHandler + Dispatchers.IO) {
            Logger.d(TAG, "load -> loaderJob start")
            // Fake progress offset. getAndAdd returns the value before adding, so each report
            // shows the previous total; after four steps of 5..8 and one of 1..5, total ends
            // between 21 (0+20+1) and 42 (5+32+5).
            var total = AtomicInteger((0..5).random())
            notifyState(
                state = LoadState.LOADING(),
                percent = total.toDouble(),
                text = "检测资源中..."
            )
            // Local (flag true) and remote (flag false) lookups start at once and run
            // concurrently; both share total, so their reports can interleave in any order.
            val localModuleInfoDeferred = async(Dispatchers.IO) {
                notifyState(
                    state = LoadState.LOADING(),
                    percent = total.getAndAdd((5..8).random()).toDouble(),
                    text = "检测资源中..."
                )
                val moduleInfo = OfflineModuleRepository.getModuleInfo(offlineModule, true)
                notifyState(
                    state = LoadState.LOADING(),
                    percent = total.getAndAdd((5..8).random()).toDouble(),
                    text = "检测资源中..."
                )
                moduleInfo
            }
            val remoteModuleInfoDeferred = async(Dispatchers.IO) {
                notifyState(
                    state = LoadState.LOADING(),
                    percent = total.getAndAdd((5..8).random()).toDouble(),
                    text = "检测资源中..."
                )
                val moduleInfo = OfflineModuleRepository.getModuleInfo(offlineModule, false)
                notifyState(
                    state = LoadState.LOADING(),
                    percent = total.getAndAdd((5..8).random()).toDouble(),
                    text = "检测资源中..."
                )
                moduleInfo
            }
            // Both lookups are already running, so the await order only decides which result is
            // waited for first; an exception in either ends this coroutine.
            val remoteModuleInfo = remoteModuleInfoDeferred.await()
            val localModuleInfo = localModuleInfoDeferred.await()
            Logger.d(
                TAG,
                "load -> localModuleInfo=$localModuleInfo, remoteModuleInfo=$remoteModuleInfo"
            )
            notifyState(
                state = LoadState.LOADING(),
                percent = total.getAndAdd((1..5).random()).toDouble(),
                text = "检测资源中..."
            )
            // Without remote info, an installed local manifest is loaded; otherwise the load fails
            // and nothing is downloaded.
            if (remoteModuleInfo == null) {
                if (localModuleInfo == null || !localModuleInfo.isInstalled()) {
                    Logger.w(TAG, "load -> local and remote didn't find, failed!")
                    notifyState(LoadState.Failed())
                } else {
                    Logger.w(TAG, "load -> load from local, success")
                    notifyState(
                        state = LoadState.Succeed(),
                        manifest = localModuleInfo
                    )
                }
                return@launch
            }
            // A remote manifest that is already installed is loaded directly and takes priority
            // over the local one.
            if (remoteModuleInfo.isInstalled()) {
                Logger.w(TAG, "load -> remote already installed, load from local, success")
                notifyState(
                    state = LoadState.Succeed(),
                    manifest = remoteModuleInfo
                )
                return@launch
            }
            // For a silent upgrade with an installed local copy, the remote one downloads in the
            // background while the local one is loaded at once; without an installed local copy,
            // control falls through to the foreground download.
            if (remoteModuleInfo.isSilenceUpgrade()) {
                if (localModuleInfo != null && localModuleInfo.isInstalled()) {
                    Logger.w(
                        TAG,
                        "load -> remote is silence upgrade, load from local and download background, success"
                    )
                    remoteModuleInfo.downloadBackground()
                    notifyState(
                        state = LoadState.Succeed(),
                        manifest = localModuleInfo
                    )
                    return@launch
                }
            }
            val downloadTask = remoteModuleInfo.download(coroutineScope)
            downloadTask.progress().onEach {
                Logger.w(TAG, "load download progress ${it.percent()}")
                notifyState(
                    state = LoadState.LOADING(),
                    percent = total.get() + (100 - total.get()) / 100.0 * it.percent(),
                    text = "资源下载中"
                )
            }
            // Launched on coroutineScope rather than as a child of loaderJob, so it is cancelled
            // explicitly after the download. The download percent is mapped onto the span above
            // total: with total 30 and percent 50, 30 + 70/100*50 = 65, and percent 100 gives 100.
            val progressJob = coroutineScope.launch {
                // Not distinctUntilChanged: the downloader answers with one Progress object, updated.
                downloadTask.progress().collect {
                    Logger.w(TAG, "load download progress ${it.percent()}")
                    notifyState(
                        state = LoadState.LOADING(),
                        percent = total.get() + (100 - total.get()) / 100.0 * it.percent(),
                        text = "资源下载中"
                    )
                }
            }
            // Suspends until the download task finishes, whether it succeeded or not.
            downloadTask.join()
            // Progress collection has ended before the final state is set, so no LOADING follows it.
            progressJob.cancelAndJoin()
            // The Succeed carries the downloaded manifest, which becomes the module to load.
            if (downloadTask.isSucceed) {
                notifyState(
                    state = LoadState.Succeed(),
                    manifest = downloadTask.mppManifest
                )
            } else {
                notifyState(
                    state = LoadState.Failed()
                )
            }
        }
        Logger.d(TAG, "load -> end")
    }

    /**
     * 刷新当前模块
     */
    fun refresh(): MppManifest? {
        Logger.w(
            TAG,
            "refresh -> currentModule=$currentModule, lastUpdateModule=$lastUpdateModule"
        )
        if (lastUpdateModule != null) {
            currentModule = lastUpdateModule
        }
        return currentModule
    }

    /**
     * 监听加载状态
     */
    fun state(): Flow<LoadState> {
        // Exposed as a read-only Flow; being backed by a StateFlow, a new collector first receives
        // the latest state.
        return stateFlow
    }
}
