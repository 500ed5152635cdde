/*
 * Utilities for the offline module: directory paths under the app's files directory, a main-thread
 * handler, detection of whether the current process is the app's main process, parallel mapping of
 * a collection over coroutine channels, detection of an app version change through SpUtil, and zip
 * extraction from a stream or a file. Both unzip functions pass every entry name through
 * resolveZipEntry, so no extracted file can land outside the destination directory.
 */
package com.ixmeto.offlinemodule.internal.utilities

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.text.TextUtils
import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.applicationContext
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach

internal const val PROJECT_NAME = "offline_module"
/**
 * Top-level values are set when this file's class is first loaded, so applicationContext must be
 * ready before anything here is used. The result is <filesDir>/offline_module, and the four
 * directories below are subfolders of it.
 */
internal val ROOT_DIR = "${applicationContext.filesDir.absolutePath}${File.separator}$PROJECT_NAME"
internal val DOWNLOAD_ROOT_DIR = "$ROOT_DIR${File.separator}download"
internal val INSTALL_ROOT_DIR = "$ROOT_DIR${File.separator}install"
internal val BUILD_IN_ROOT_DIR = "$ROOT_DIR${File.separator}builtIn"
internal val LOG_ROOT_DIR = "$ROOT_DIR${File.separator}log"

//内置资源的目录名
internal const val BUILT_IN_RESOURCE_DIR = "offline_resource"

//内置apps的mainfest文件名
internal const val BUILT_IN_APP_MANIFEST_NAME = "app.manifest"
//内置mpps的mainfest文件名
internal const val BUILT_IN_MPP_MANIFEST_NAME = "mpp.manifest"

/**
 * Cached process name for the pre-P path. TextUtils.isEmpty treats "" like null, so a lookup that
 * found nothing is tried again on the next call.
 */
private var mProcessName : String? = null

internal val mainHandler by lazy {
    Handler(Looper.getMainLooper())
}

/**
 * Runtime exceptions still propagate, while checked exceptions from close, such as IOException,
 * are swallowed.
 */
internal inline fun Closeable.closeQuietly() {
    try {
        close()
    } catch (rethrown: RuntimeException) {
        throw rethrown
    } catch (ignored: Exception) {
    }
}

@SuppressLint("ObsoleteSdkInt")
public fun getCurrentProcessName(context: Context): String? {
    // On API 28 and above the platform answers directly, so the cache is never filled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName()

    // Older devices: find this pid among the running app processes, cached after the first lookup
    if (TextUtils.isEmpty(mProcessName)) {
        // Set before the scan so that, when no process matches, the result is "" rather than null.
        mProcessName = ""

        try {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = manager.runningAppProcesses
            if (processes != null) {
                for (processInfo in processes) {
                    if (processInfo != null && processInfo.pid == Process.myPid() && !TextUtils.isEmpty(
                            processInfo.processName
                        )
                    )
                        // Only the entry whose pid equals this process's pid is taken; if several
                        // match, the last one wins.
                        mProcessName = processInfo.processName;
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return mProcessName
}


/**
 * 判断是否程序的主进程
 */
internal fun inMainProcess(context: Context): Boolean {
    val mainProcessName = context.applicationInfo?.processName
    // The expected main process name comes from the manifest process name, falling back to the
    // package name when that is empty.
    val packageName: String? = if (!TextUtils.isEmpty(mainProcessName)) {
        mainProcessName
    } else {
        context.packageName
    }
    val processName = getCurrentProcessName(context)
    // An unknown current name is compared as "", so the result is false whenever the expected name
    // is non-empty.
    return packageName == if (!TextUtils.isEmpty(processName)) processName else ""
}

/**
 * 是否主进程
 */
internal fun Application.isInMainProcess() : Boolean {
    return inMainProcess(this)
}

internal suspend fun <T, R> Collection<T>.parallel(
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    concurrency: Int = 2,
    block: suspend CoroutineScope.(T) -> R
): Iterable<R> = coroutineScope {
    // Needed because resultChannel is closed only after a counted result; with zero items it would
    // never close, and the loop below would hang.
    if (isEmpty()) return@coroutineScope emptyList()
    val actionChannel = Channel<T>()
    val resultChannel = Channel<R>()
    val counter = AtomicInteger(0)

    launch { for (it in this@parallel) actionChannel.send(it); actionChannel.close() }
    // Each of the concurrency workers pulls items until actionChannel closes. The shared counter
    // closes resultChannel after the size-th result, which ends the collecting loop. Results
    // arrive in completion order, not input order: with 5 items and 2 workers, the channel closes
    // when the counter reaches 5.
    repeat(concurrency) { launch(dispatcher) { actionChannel.consumeEach { resultChannel.send(block(it)); if (counter.incrementAndGet() == this@parallel.size) resultChannel.close() } } }
    val results = ArrayList<R>()
    for (result in resultChannel) results.add(result)
    results
}

/**
 * 切换回主线程执行
 */
internal fun runOnMainThread(block: () -> Unit) {
    // The block is always queued on the main looper, so it runs later even when called from the
    // main thread.
    mainHandler.post {
        block()
    }
}

@Throws(IOException::class)
internal fun unzip(inputStream: InputStream, destDirectory: String) {
    File(destDirectory).run {
        if (!exists()) {
            mkdirs()
        }
    }
    // Closing the ZipInputStream also closes the caller's stream. Directory entries are skipped,
    // because parent folders are created per file below.
    ZipInputStream(inputStream).use { zipInputStream ->
        var zipEntry: ZipEntry?
        var unzipFile: File
        while (zipInputStream.nextEntry.also { zipEntry = it } != null) {
            zipEntry?.let {
                if (!it.isDirectory) {
                    // An entry whose name escapes destDirectory throws IOException, which aborts
                    // the rest of the extraction.
                    unzipFile = resolveZipEntry(File(destDirectory), it.name)
                    File(unzipFile.parent).mkdirs()
                    unzipFile.outputStream().use { outputStream ->
                        zipInputStream.copyTo(outputStream)
                    }
                }
            }
        }
        zipInputStream.closeEntry()
    }
}

/**
 * Failures become false instead of an exception; files written before the failure stay on disk.
 */
internal fun unzipFile(inputStream: InputStream, destDirectory: String) : Boolean {
    return try {
        unzip(inputStream, destDirectory)
        true
    } catch (exception: Exception) {
        exception.printStackTrace()
        false
    }
}

internal fun Application.upgraded(): Boolean {
    // The new version is stored at once, so only the first call after a version change returns
    // true.
    return if (appVersion != SpUtil.getLastVersion()) {
        SpUtil.setLastVersion(appVersion)
        true
    } else false
}

/**
 * @param zipFilePath      要解压缩的zip包
 * @param destDirectory    输出的目的路径
 */
@Throws(IOException::class)
internal fun unzip(zipFilePath: File, destDirectory: File) {
    if (!destDirectory.exists()) {
        destDirectory.mkdirs()
    }
    // Unlike the stream variant, directory entries are created explicitly, and parent folders are
    // made for each file.
    ZipFile(zipFilePath).use { zip ->
        //循环对每一个zip实体进行解压
        zip.entries().asSequence().forEach { entry ->
            zip.getInputStream(entry).use {
                var outputPath = resolveZipEntry(destDirectory, entry.name).path
                if (!entry.isDirectory) {
                    File(outputPath).parentFile?.mkdirs()
                    extractFile(it, outputPath)
                } else {
                    File(outputPath).mkdirs()
                }
            }
        }
    }
}

@Throws(IOException::class)
private fun resolveZipEntry(destDirectory: File, entryName: String): File {
    // Canonical paths resolve "..", "." and symlinks before the containment check. Example: for
    // dest /a/out, the entry "../evil" resolves to /a/evil, which fails the prefix test and is
    // rejected.
    val base = destDirectory.canonicalFile
    val target = File(base, entryName).canonicalFile
    // The trailing separator stops a sibling such as /a/outside from passing the prefix test
    // against /a/out. A target equal to the base itself, as for an entry named ".", is allowed.
    val basePath = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
    if (target != base && !target.path.startsWith(basePath)) {
        throw IOException("Zip entry is outside of the target directory: $entryName")
    }
    return target
}

@Throws(IOException::class)
private fun extractFile(inputStream: InputStream, destFilePath: String) {
    val outputStream = BufferedOutputStream(FileOutputStream(destFilePath))
    val buffer = ByteArray(4096)
    var readBytes: Int
    //循环读取出压缩包内容
    while (inputStream.read(buffer).also { readBytes = it } != -1) {
        outputStream.write(buffer, 0, readBytes)
    }
    //关闭流
    outputStream.close()
}
