/*
 * Fetches app and module manifests from the API service, sending the platform, package name and
 * app version with each request. Module requests also carry the environment, module id, optional
 * version and the stored gray payload. Every public method catches failures, logs a warning and
 * returns null. It also sets builtIn to false on any manifest it returns.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.api.ApiResponse
import com.ixmeto.offlinemodule.internal.api.apiService
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.SpUtil

object RemoteDataSource {

    private const val TAG = "RemoteDataSource"

    /**
     * The gray payload is read from SpUtil per module id, so each module can send its own value.
     */
    private suspend fun requestModuleInfo(envName: String, moduleId: String, moduleVersion: String?): ApiResponse<MppManifest> {
        return apiService.getModuleInfo(
            "android",
            applicationContext.packageName,
            appVersion,
            envName,
            moduleId,
            moduleVersion,
            SpUtil.getGrayPayload(moduleId)
        )
    }

    suspend fun getAppManifest(): AppManifest? {
        return runCatching {
            apiService.getAppManifest(
                "android",
                applicationContext.packageName,
                appVersion
            ).data?.also {
                it.builtIn = false
            }
        }.getOrElse {
            Logger.w(TAG, "getAppManifest -> failed ${it.message}")
            null
        }.also {
            Logger.d(TAG, "getAppManifest -> appManifest=$it")
        }
    }

    suspend fun getModuleInfo(module: OfflineModule): MppManifest? {
        return runCatching {
            // A null envName makes the !! throw, which runCatching turns into a logged warning and
            // a null result.
            requestModuleInfo(module.envName!!, module.moduleId, module.moduleVersion).data?.also {
                it.builtIn = false
            }
        }.getOrElse {
            Logger.w(TAG, "getModuleInfo -> failed ${it.message}")
            null
        }.also {
            Logger.d(TAG, "getModuleInfo -> mppManifest=$it")
        }
    }

    /**
     * Takes the environment explicitly instead of reading it from an OfflineModule, so no null
     * check on it is needed.
     */
    suspend fun getModuleInfo(env: String, moduleId: String, moduleVersion: String?) : MppManifest? {
        return runCatching {
            requestModuleInfo(env, moduleId, moduleVersion).data?.also {
                it.builtIn = false
            }
        }.getOrElse {
            Logger.w(TAG, "getModuleInfo -> failed ${it.message}")
            null
        }.also {
            Logger.d(TAG, "getModuleInfo -> mppManifest=$it")
        }
    }

}
