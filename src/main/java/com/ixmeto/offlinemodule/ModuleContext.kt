/*
 * Gives callers one handle on an offline module, with loading, refreshing, resource lookup and a
 * load-state flow all going through a ModuleLoader built lazily. Resolved resource URLs are cached
 * in a map that currentModule and refresh hand out inside ModuleInfo. refresh clears that map
 * before reloading, so earlier lookups are resolved again against the refreshed module.
 */
package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.data.LoadState
import com.ixmeto.offlinemodule.internal.data.ModuleLoader
import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.Logger

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

abstract class ModuleContext(
    private val offlineModule: OfflineModule,
    private val coroutineScope: CoroutineScope,
) {

    /**
     * Maps a requested url to its resolved resource. Only non-null results are stored, so misses
     * are looked up again each time.
     */
    private val activeResourceMap = ConcurrentHashMap<String, String>()

    /**
     * The loader is built on first use, so constructing a context does not create one.
     */
    private val moduleLoader by lazy { ModuleLoader(offlineModule, coroutineScope) }

    init {
        Logger.d(TAG, offlineModule.toString())
    }

    fun candidateModule(): ModuleInfo = ModuleInfo(moduleLoader.getLastUpdateModule())

    fun currentModule(): ModuleInfo = ModuleInfo(moduleLoader.getCurrentModule(), activeResourceMap)

    fun getModuleRes(url: String): String? {
        Logger.d(TAG, "getModuleRes -> url = $url")
        val fullUrl = if (activeResourceMap.containsKey(url)) {
            activeResourceMap[url]
        } else OfflineModuleRepository.findModuleResource(url, moduleLoader.getCurrentModule())
            ?.also { activeResourceMap[url] = it }
        Logger.d(TAG, "getModuleRes -> resource = $fullUrl")
        return fullUrl
    }

    fun load(): ModuleContext {
        moduleLoader.load()
        return this
    }

    fun refresh(): ModuleInfo {
        activeResourceMap.clear()
        // The returned ModuleInfo holds this same map instance, so later getModuleRes results also
        // appear in it.
        return ModuleInfo(moduleLoader.refresh(), activeResourceMap)
    }

    fun state(): Flow<LoadState> = moduleLoader.state()

    companion object {
        private const val TAG = "ModuleContext"
    }
}

fun OfflineModule.of(coroutineScope: CoroutineScope): ModuleContext = DefaultModuleContext(this, coroutineScope)
