/*
 * Keeps an in-memory copy of the stored app manifests and answers module queries from the Room
 * DAOs. initialize() registers the observer that refreshes that copy, and only when
 * application.upgraded() is true does it seed the database from assets. In that case the built-in
 * app manifest JSON is inserted, and every .zip asset is hashed, unzipped under a folder named by
 * its MD5, parsed and stored. Built-in module parsing runs concurrently on IO coroutines.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.application
import com.ixmeto.offlinemodule.internal.applicationContext
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.BUILD_IN_ROOT_DIR
import com.ixmeto.offlinemodule.internal.utilities.BUILT_IN_APP_MANIFEST_NAME
import com.ixmeto.offlinemodule.internal.utilities.BUILT_IN_MPP_MANIFEST_NAME
import com.ixmeto.offlinemodule.internal.utilities.BUILT_IN_RESOURCE_DIR
import com.ixmeto.offlinemodule.internal.utilities.Logger
import com.ixmeto.offlinemodule.internal.utilities.MD5
import com.ixmeto.offlinemodule.internal.utilities.cleanDirectory
import com.ixmeto.offlinemodule.internal.utilities.insert
import com.ixmeto.offlinemodule.internal.utilities.isInstalled
import com.ixmeto.offlinemodule.internal.utilities.mainHandler
import com.ixmeto.offlinemodule.internal.utilities.unzipFile
import com.ixmeto.offlinemodule.internal.utilities.upgraded
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader

internal object LocalDataSource {
    private const val TAG = "LocalDataSource"

    internal val appManifestDao = AppDatabase.instance.appManifestDao()
    private val mppManifestDao = AppDatabase.instance.mppManifestDao()

    /**
     * Only the AppManifestObserver replaces its contents, on the main thread. Volatile covers the
     * reference, not the contents.
     */
    @Volatile
    internal var appManifestList = mutableListOf<AppManifest>()

    /**
     * Returns the same mutable list, not a copy, so callers see later observer updates.
     */
    val appManifests: List<AppManifest>
        get() = appManifestList

    /**
     * Reads the database synchronously and takes the online entry values of the first stored
     * manifest only. No rows gives an empty list.
     */
    val moduleIds: List<String>
        get() = appManifestDao.queryAll().let { appManifests ->
            if (appManifests.isNotEmpty()) {
                ArrayList<String>(appManifests[0].onlineEntries.values)
            } else {
                emptyList()
            }
        }

    /**
     * Returns the first matching row, or null when nothing matches or the query throws. A null
     * envName throws on !! and is caught here, giving null as well.
     */
    fun getModuleInfo(offlineModule: OfflineModule): MppManifest? {
        return kotlin.runCatching {
            mppManifestDao.run {
                // A null or empty version selects the query without a version filter. Otherwise
                // the exact version is matched.
                if (offlineModule.moduleVersion.isNullOrEmpty()) {
                    getSpecifiedModule(
                        offlineModule.moduleId,
                        offlineModule.envName!!
                    )
                } else {
                    getSpecifiedModuleByVersion(
                        offlineModule.moduleId,
                        offlineModule.envName!!,
                        offlineModule.moduleVersion
                    )
                }.firstOrNull()
            }
        }.onFailure {
            Logger.w(TAG, "getModuleFromLocal -> failed ${it.message}")
        }.getOrNull()
    }

    fun initialize() {
        // The observer is attached through mainHandler because LiveData.observeForever must be
        // called on the main thread. It is never removed.
        mainHandler.post {
            appManifestDao.queryAllLive().observeForever(AppManifestObserver)
        }

        if (application.upgraded()) {
            CoroutineScope(Dispatchers.IO).launch {
                Logger.d(TAG, "initialize")

                runCatching {
                    val assetFiles = applicationContext.assets.list(
                        BUILT_IN_RESOURCE_DIR
                    )
                    Logger.d(TAG, "initialize -> assetFiles=$assetFiles")

                    // A missing or empty asset directory skips all seeding.
                    if (!assetFiles.isNullOrEmpty()) {
                        if (BUILT_IN_APP_MANIFEST_NAME in assetFiles) {
                            initBuiltInAppManifest(
                                "$BUILT_IN_RESOURCE_DIR${File.separator}$BUILT_IN_APP_MANIFEST_NAME"
                            )
                        }

                        // Keeps only zip names, e.g. ["x.json", "a.zip", "b.zip"] becomes
                        // ["a.zip", "b.zip"].
                        assetFiles.mapNotNull { assetFile ->
                            if (assetFile.endsWith(".zip")) {
                                assetFile
                            } else {
                                null
                            }
                        }.apply {
                            if (isNotEmpty()) {
                                initBuiltInOfflineModule(this)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun initBuiltInAppManifest(path: String) {
        CoroutineScope(Dispatchers.IO).launch {
            kotlin.runCatching {
                // Any failure while opening or parsing is swallowed by runCatching, so nothing is
                // inserted.
                applicationContext.assets.open(path).use { inputStream ->
                    JsonReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                        val appManifestType =
                            object : TypeToken<AppManifest>() {}.type
                        val appManifest =
                            Gson().fromJson<AppManifest>(
                                reader,
                                appManifestType
                            )

                        appManifest.insert(true)
                    }
                }
            }
        }
    }

    private fun initBuiltInOfflineModule(
        assetFiles: List<String>
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // Old built-in rows and extracted folders are removed first, so modules no longer
            // shipped in assets do not linger.
            AppDatabase.instance.mppManifestDao().deleteBuiltInModule()

            File(BUILD_IN_ROOT_DIR).cleanDirectory()

            AppDatabase.instance.mppManifestDao().insert(
                assetFiles.map { assetFile ->
                    async {
                        parseBuiltInOfflineModule(
                            "$BUILT_IN_RESOURCE_DIR${File.separator}$assetFile"
                        )
                    }
                }.awaitAll().filterNotNull().apply {
                    Logger.d(TAG, "initBuiltInOfflineModule -> mppManifestList=$this")
                }
            )
        }
    }

    private fun parseBuiltInOfflineModule(assetPath: String): MppManifest? {
        runCatching {
            // The first stream is used up by hashing, which is why the asset is opened a second
            // time below for unzipping.
            applicationContext.assets.open(assetPath).use { inputStream ->
                MD5.getMD5(inputStream, 4096)
            }.also { hashCode ->
                Logger.d(TAG, "parseBuiltInOfflineModule -> md5=$hashCode")

                applicationContext.assets.open(assetPath).use { inputStream ->
                    val zipPath =
                        BUILD_IN_ROOT_DIR + File.separator + hashCode
                    val manifestFilePath = zipPath + File.separator + BUILT_IN_MPP_MANIFEST_NAME

                    // A failed unzip leaves the function returning null.
                    if (unzipFile(inputStream, zipPath)) {
                        val builtInMppManifest = JsonReader(FileReader(manifestFilePath)).use {
                            Gson().fromJson<MppManifest>(
                                it,
                                object : TypeToken<MppManifest>() {}.type
                            )
                        }.apply {
                            // Flags the row as built-in, so deleteBuiltInModule can find it on the
                            // next seeding run.
                            builtIn = true
                            md5 = hashCode
                        }

                        Logger.d(TAG, "parseBuiltInOfflineModule -> $builtInMppManifest")

                        // Stored first, as isInstalled() looks for its row. Only an installed manifest
                        // is returned. This return leaves the whole
                        // function and skips the logging below.
                        mppManifestDao.insert(builtInMppManifest)
                        if (builtInMppManifest.isInstalled()) {
                            return builtInMppManifest
                        }
                    }
                }
            }
        }.onSuccess {
            // Also logged when the block ends without an installed manifest, before null is
            // returned.
            Logger.d(TAG, "parseBuiltInOfflineModule -> success")
        }.onFailure {
            Logger.d(TAG, "parseBuiltInOfflineModule -> failed ${it.message}")
        }
        return null
    }
}
