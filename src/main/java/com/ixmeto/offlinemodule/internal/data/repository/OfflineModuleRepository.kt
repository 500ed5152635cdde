/*
 * Routes module-info requests to the local or remote source and maps a request URL to a file
 * inside a module's install directory. getModuleInfo uses the local copy when offline and the
 * remote one otherwise, and getModuleId translates a URL through the first app manifest's online
 * entries. findModuleResource strips the query, checks the module's resource map, and falls back
 * to the rule map. It then keeps a path only if it resolves under the install directory and the
 * file exists.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.installDir
import java.io.File

object OfflineModuleRepository {

    private const val TAG = "OfflineModuleRepository"

    fun initialize() {
        LocalDataSource.initialize()
    }

    suspend fun getModuleInfo(module: OfflineModule, isOffline: Boolean): MppManifest? {
        return if (isOffline) {
            LocalDataSource.getModuleInfo(module)
        } else {
            RemoteDataSource.getModuleInfo(module)
        }
    }

    fun getAllModuleId(): List<String> {
        return LocalDataSource.moduleIds
    }

    /**
     * Returns the URL unchanged when there is no app manifest, no online entries or no entry for
     * it. Only the first manifest is consulted.
     */
    fun getModuleId(url: String): String {
        var moduleId = url
        LocalDataSource.appManifests.firstOrNull()?.onlineEntries?.let {
            moduleId = it[moduleId] ?: moduleId
        }
        return moduleId
    }

    fun findModuleResource(url: String, module: MppManifest?): String? {
        Logger.w(TAG, "findModuleResource -> url=${url}, offlineModule=$module")
        return runCatching {
            if (url.isEmpty() || module == null) {
                null
            } else {
                // Drops the query string, so "a/b.js?v=2" is looked up as "a/b.js".
                val resourceUrl = url.split("?")[0]
                Logger.w(TAG, "findModuleResource -> resourceUrl=$resourceUrl")
                val resourceName = module.resourceMap?.get(resourceUrl)
                if (resourceName.isNullOrEmpty()) {
                    // Not in the resource map: resolve through the first rule whose root path matches
                    val rootPath = resourceUrl.substringBefore("/")
                    // For "static/js/app.js" the root is "static" and the rest is "js/app.js". A
                    // URL without "/" yields the whole string for both parts.
                    val rootResourceName = resourceUrl.substringAfter("/")
                    var ruleResourceName: String? = null
                    module.ruleMap?.let {
                        for ((key, _) in it) {
                            val rootResource = key.substringBefore("/")
                            if (rootPath == rootResource) {
                                // Since rootResource equals rootPath, the rebuilt name matches
                                // resourceUrl; the rule only decides whether any name is produced.
                                ruleResourceName = rootResource + "/" + rootResourceName
                                break
                            }
                        }
                    }
                    resolveInInstallDir(module, ruleResourceName)
                } else {
                    resolveInInstallDir(module, resourceName)
                }
            }
        }.getOrElse {
            Logger.w(TAG, "findModuleResource failed: ${it.message}")
            null
        }?.takeIf { File(it).exists() }.also {
            Logger.w(TAG, "findModuleResource -> url=${url}, offlineModule=$module, resourcePath=$it")
        }
    }

    /**
     * Canonicalising both paths catches names like "../other/x" that climb out of the base
     * directory. Requiring a trailing separator also rejects a name that resolves to the base
     * itself. The non-canonical path is returned.
     */
    private fun resolveInInstallDir(module: MppManifest, name: String?): String? {
        val baseDir = module.installDir()
        val path = baseDir.absolutePath + File.separator + name
        val basePath = baseDir.canonicalPath
        val targetPath = File(path).canonicalPath
        return if (targetPath.startsWith(basePath + File.separator)) path else null
    }

}
