/*
 * Logs at four levels under the tag "LogUtil" and keeps each message in memory with its level. All
 * the short names funnel into keep, which writes to logcat and appends in one synchronized step,
 * so entries stay in call order across threads. The queries lock the same object and return new
 * lists.
 */
package lib.common.core.util

import android.util.Log

enum class LogLevel { INFO, WARN, DEBUG, ERROR }

class LogEntry(val message: String, val level: LogLevel)

/**
 * Writes to logcat and keeps every entry, so LogActivity can list and filter them.
 */
object LogUtil {
    private const val TAG = "LogUtil"
    /**
     * Only added to, never cleared.
     */
    private val entries = ArrayList<LogEntry>()

    fun log(msg: String) = info(msg)
    fun i(msg: String) = info(msg)
    fun d(msg: String) = debug(msg)
    fun e(msg: String) = error(msg)
    fun logError(msg: String) = error(msg)
    fun info(msg: String) = keep(Log.INFO, LogLevel.INFO, msg)
    fun debug(msg: String) = keep(Log.DEBUG, LogLevel.DEBUG, msg)
    fun warn(msg: String) = keep(Log.WARN, LogLevel.WARN, msg)
    fun error(msg: String) = keep(Log.ERROR, LogLevel.ERROR, msg)

    @Synchronized
    private fun keep(priority: Int, level: LogLevel, msg: String) {
        Log.println(priority, TAG, msg)
        entries.add(LogEntry(msg, level))
    }

    /** The kept entries whose message contains [filter], oldest first. */
    @Synchronized
    fun queryLogs(filter: String = ""): List<LogEntry> = entries.filter { it.message.contains(filter) }

    /** Like [queryLogs], but only WARN and ERROR entries. */
    @Synchronized
    fun queryWarnLogs(filter: String = ""): List<LogEntry> = entries.filter {
        (it.level == LogLevel.WARN || it.level == LogLevel.ERROR) && it.message.contains(filter)
    }
}
