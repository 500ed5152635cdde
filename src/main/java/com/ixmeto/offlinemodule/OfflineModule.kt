/*
 * Describes the offline module a caller wants and fills in blanks on every read. An empty or null
 * environment or version falls back to stored settings. No resolved value is cached, so later
 * changes to the settings or repository show through.
 */
package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.data.repository.OfflineModuleRepository
import com.ixmeto.offlinemodule.internal.utilities.SpUtil
import com.ixmeto.offlinemodule.internal.utilities.withHttpScheme

class OfflineModule(
    moduleId: String,
    envName: String?,
    moduleVersion: String?,
) {
    private val rawModuleId: String = moduleId
    private val rawEnvName: String? = envName
    private val rawModuleVersion: String? = moduleVersion

    // An http(s) URL is resolved to the id of the module that serves it
    val moduleId: String
        get() = if (rawModuleId.withHttpScheme()) OfflineModuleRepository.getModuleId(rawModuleId) else rawModuleId

    val envName: String?
        get() = if (rawEnvName.isNullOrEmpty()) SpUtil.getGrapeEnv() else rawEnvName

    /**
     * The settings key uses the resolved id and environment. For example, id shop with env test
     * reads the key shop_test.
     */
    val moduleVersion: String?
        get() = when {
            !rawModuleVersion.isNullOrEmpty() -> rawModuleVersion
            else -> SpUtil.getGrapeStringSetting("${moduleId}_${envName}")
        }

    override fun toString(): String {
        return "OfflineModule(moduleId='$moduleId', envName=$envName, moduleVersion=$moduleVersion)"
    }
}
