/*
 * Records uncaught exceptions as plain-text files, one file per crash, in the folder named by
 * GlobalConfig.logDir. The companion holds a single collector for the process. init must create
 * the folder before any crash is written. onCatchingException then writes the crash time, the
 * thread name and the full stack trace.
 */
package app.debug.crash

import android.content.Context
import app.debug.network.GlobalConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes an uncaught exception (time, thread, stack trace) into a file of GlobalConfig.logDir.
 */
class CrashCollector {

    companion object {
        /**
         * SYNCHRONIZED means that threads touching instance together for the first time still
         * build only one collector.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::CrashCollector)
    }

    fun init(context: Context) {
        // mkdirs does nothing when the folder already exists. Without this step, writeText below
        // fails because the parent folder is missing.
        File(GlobalConfig.logDir).mkdirs()
    }

    /** Runs on the crashing thread, as CrashHandler calls it. */
    fun onCatchingException(e: Throwable) {
        val now = Date()
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
        // The file name uses epoch milliseconds, so two crashes in the same millisecond write to
        // the same file.
        File(GlobalConfig.logDir, "crash_${now.time}.log")
            .writeText("time: $time\nthread: ${Thread.currentThread().name}\n${e.stackTraceToString()}")
    }
}
