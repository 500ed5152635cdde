/*
 * Extension functions that map an MppManifest to its files on disk and carry it from download to
 * installation. The zip sits at downloadFile() inside downloadDir(), unzip() extracts it into
 * installDir(), and manifestFile() is the manifest bundled at the top of that folder. download()
 * reuses or creates a DownloadTask keyed by md5 through DownloadManager. install() needs the zip
 * already in place: it checks the zip, unpacks it, compares the bundled manifest with this one and
 * stores this manifest in AppDatabase. isInstalled() checks both that database row and the files,
 * so md5 links the task, the zip name, the install folder and the lookup.
 */
package com.ixmeto.offlinemodule.internal.utilities

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.downloader.DownloadManager
import com.ixmeto.offlinemodule.internal.downloader.DownloadTask
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

/**
 * Starts whatever download(scope) returns, whether DownloadManager already held that task or it
 * was just created.
 */
internal fun MppManifest.download(coroutineScope: CoroutineScope) = coroutineScope.download(this).start()

/**
 * Passes GlobalScope, which has no Job, so no caller's cancellation reaches the scope the task is
 * given.
 */
internal fun MppManifest.downloadBackground() = download(GlobalScope)

/**
 * Reuses the task already registered under this manifest's tag, its md5, and creates a new
 * DownloadTask only when none exists.
 */
internal fun CoroutineScope.download(mppManifest: MppManifest) =
    DownloadManager.getTask(mppManifest.tag()) ?: DownloadTask(mppManifest, this)

/**
 * The order matters: the zip checksum is checked before unpacking, and the bundled manifest is
 * read only after unzip. The database row is written only if all three steps pass.
 */
fun MppManifest.install(): Boolean {
    if (!verifyFile()) {
        Logger.d("MppManifest.install()", "verifyFile failed")
        return false
    }
    if (!unzip()) {
        Logger.d("MppManifest.install()", "unzip failed")
        return false
    }
    if (!verifyManifest()) {
        Logger.d("MppManifest.install()", "verifyManifest failed")
        return false
    }
    // By now verifyManifest has copied changelog, resourceMap and ruleMap from the bundled
    // manifest into this object, so the stored row carries them.
    AppDatabase.instance.mppManifestDao().insert(
        this
    )
    return true
}

/**
 * Counts as installed only if a row matches moduleId, env and md5, and the install directory holds
 * a non-empty manifest plus at least one other entry. The loop returns on its first element.
 */
fun MppManifest.isInstalled(): Boolean {
    AppDatabase.instance.mppManifestDao().getSpecifiedModuleByMd5(moduleId, env, md5)
        .takeIf { !it.isNullOrEmpty() }?.forEach {
        // listFiles() gives null when installDir() is absent or is not a directory, and that
        // counts as not installed.
        val children = installDir().listFiles()
        return manifestFile().isLegalFile() && children != null && children.size >= 2
    }
    return false
}

/**
 * Only upgradeStrategy == 1 yields true; every other value, including 0, yields false.
 */
fun MppManifest.isSilenceUpgrade(): Boolean {
    return upgradeStrategy == 1
}

/**
 * File drops the trailing separator, so this is DOWNLOAD_ROOT_DIR/env/moduleId; unlike
 * installDir(), downloads are not split by md5 or by builtIn.
 */
fun MppManifest.downloadDir() = File(
    DOWNLOAD_ROOT_DIR + File.separator + env + File.separator + moduleId + File.separator
)

/**
 * Built-in packages are keyed by md5 alone. Downloaded ones are nested under env and moduleId as
 * well, so the same md5 can exist per environment.
 */
fun MppManifest.installDir() = if (builtIn) {
    File(BUILD_IN_ROOT_DIR + File.separator + md5)
} else {
    // Example: env "test", moduleId "home" and md5 "ab12" give INSTALL_ROOT_DIR/test/home/ab12.
    File(INSTALL_ROOT_DIR + File.separator + env + File.separator + moduleId + File.separator + md5)
}

/**
 * Built-in and downloaded packages both keep their manifest under this one name, directly inside
 * installDir().
 */
fun MppManifest.manifestFile() = File(installDir(), BUILT_IN_MPP_MANIFEST_NAME)

/**
 * Example: md5 "ab12" gives downloadDir()/ab12.zip, so two manifests with the same env, moduleId
 * and md5 write to the same file.
 */
fun MppManifest.downloadFile() = File(downloadDir(), downloadName())

fun MppManifest.downloadName() = "$md5.zip"

/**
 * The md5 serves as the task tag and the zip name, so equal packages share one task and one file.
 */
fun MppManifest.tag() = md5

/**
 * Gives a task the same tag as its manifest, the key that download() looks tasks up by.
 */
internal fun DownloadTask.tag() = mppManifest.tag()

fun MppManifest.unzip(): Boolean {
    return try {
        // This resolves to the top-level unzip(File, File), not to this no-argument extension; any
        // exception it throws is logged and turned into false.
        unzip(downloadFile(), installDir())
        true
    } catch (e: Exception) {
        Logger.d("MppManifest.unzip()", "exception: $e")
        false
    }
}

fun MppManifest.verifyFile(): Boolean {
    // MD5.getMD5 returns lower-case hex and the comparison is case-sensitive, so an upper-case md5
    // field never matches.
    return md5 == MD5.getMD5(downloadFile())
}

fun MppManifest.verifyManifest(): Boolean {
    return try {
        // This also rejects a zero-length manifest before Gson reads it.
        if (!manifestFile().isLegalFile()) {
            Logger.d("MppManifest.verifyManifest()", "manifestFile is not legal file, failed")
            return false
        }
        val type = object : TypeToken<MppManifest>() {}.type
        val zipMppManifest = manifestFile().inputStream().use {
            JsonReader(it.reader()).use { jsonReader ->
                Gson().fromJson<MppManifest>(jsonReader, type)
            }
        }
        Logger.d("MppManifest.verifyManifest()", "zip mppManifest=$zipMppManifest")
        // The manifest inside the package must equal this one, or the install is refused.
        if (zipMppManifest == null || zipMppManifest != this) {
            Logger.d("MppManifest.verifyManifest()", "$this not match $zipMppManifest, failed")
            return false
        }

        // Take changelog, resource map and rule map from the manifest inside the package
        this.changelog = zipMppManifest.changelog
        this.resourceMap = zipMppManifest.resourceMap
        this.ruleMap = zipMppManifest.ruleMap
        true
    } catch (e: Exception) {
        // Any read or parse failure, such as malformed JSON, ends in false here instead of
        // propagating to install().
        Logger.d("MppManifest.verifyManifest()", "exception: $e")
        false
    }
}
