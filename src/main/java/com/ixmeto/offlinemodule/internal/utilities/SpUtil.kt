/*
 * Reads and writes string settings in two private SharedPreferences files: a module file that
 * holds the last version, and a second file read through keys prefixed "grape_setting.".
 */
package com.ixmeto.offlinemodule.internal.utilities

import android.content.Context
import android.content.SharedPreferences
import com.ixmeto.offlinemodule.internal.applicationContext

internal object SpUtil {

    private val moduleSp: SharedPreferences =
        applicationContext.getSharedPreferences("offline_module_preference", Context.MODE_PRIVATE)

    private var grapeSp: SharedPreferences =
        applicationContext.getSharedPreferences("xs_shared_preference", Context.MODE_PRIVATE)

    /**
     * The module key is tried first, then the global one: moduleId "abc" reads
     * "grape_setting.abc_gray", then "grape_setting.global_gray", and otherwise returns null.
     */
    fun getGrayPayload(moduleId: String): String? =
        getGrapeStringSetting("${moduleId}_gray") ?: getGrapeStringSetting(GRAPE_KEY_GLOBAL_GRAY)

    fun getGrapeEnv(): String = getGrapeStringSetting(GRAPE_KEY_GLOBAL_ENV) ?: DEFAULT_ENV_NAME

    fun getGrapeStringSetting(key: String, defValue: String? = null): String? =
        getString("$GRAPE_KEY_PREFIX$key", defValue, grapeSp)

    fun getLastVersion() = getString(MODULE_KEY_LAST_VERSION)

    /**
     * The module file is used when no SharedPreferences is passed.
     */
    fun getString(key: String, defValue: String? = null, sp: SharedPreferences = moduleSp): String? =
        sp.getString(key, defValue)

    fun setLastVersion(value: String) = setString(MODULE_KEY_LAST_VERSION, value)

    /**
     * apply() writes to disk asynchronously, but later reads through this SharedPreferences
     * already see the new value.
     */
    fun setString(key: String, value: String, sp: SharedPreferences = moduleSp) =
        sp.edit().putString(key, value).apply()

    private const val MODULE_KEY_LAST_VERSION = "last_version"
    private const val GRAPE_KEY_PREFIX = "grape_setting."
    private const val GRAPE_KEY_GLOBAL_GRAY = "global_gray"
    private const val GRAPE_KEY_GLOBAL_ENV = "global_env"
}

const val DEFAULT_ENV_NAME = "prod"
