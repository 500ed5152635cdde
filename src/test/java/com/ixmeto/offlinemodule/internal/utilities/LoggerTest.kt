/*
 * Checks that Logger appends warnings to a file under LOG_ROOT_DIR and that a report uploads the
 * log to /feedback. A reply with code 500 keeps the file, and a reply with code 200 deletes it.
 * reportThenLog waits for the upload, then for a later entry, which shows the writer has finished
 * handling the upload's answer.
 */
package com.ixmeto.offlinemodule.internal.utilities

import com.ixmeto.offlinemodule.OfflineTestEnv
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    /**
     * All log files joined; listFiles gives null when the directory is missing, so the !! then
     * throws.
     */
    private fun logText() = File(LOG_ROOT_DIR).listFiles()!!.joinToString("\n") { it.readText() }

    /** Logs [report], waits for its upload, then logs [after], which the single writer handles after the upload. */
    private fun reportThenLog(report: String, after: String): String {
        Logger.e("LoggerTest", report, report = true)
        // clone() reads a copy, which leaves the body intact for the final readUtf8.
        OfflineTestEnv.await { OfflineTestEnv.requests.any { it.path == "/feedback" && report in it.body.clone().readUtf8() } }
        Logger.w("LoggerTest", after)
        OfflineTestEnv.await { after in logText() }
        return OfflineTestEnv.requests.last { it.path == "/feedback" }.body.readUtf8()
    }

    @Test
    fun logsAppendToFileAndUploadDeletesItOnCode200() {
        OfflineTestEnv.start()
        Logger.w("LoggerTest", "first entry")
        OfflineTestEnv.await { "first entry" in logText() }
        assertTrue(File(LOG_ROOT_DIR, "offline_module_0.txt").isFile)

        OfflineTestEnv.routes["/feedback"] = { MockResponse().setBody("""{"code":500,"message":"busy"}""") }
        val refused = reportThenLog("second entry", "third entry")
        // The refused upload carried the earlier entry and the text offline_module_error.
        assertTrue("first entry" in refused && "offline_module_error" in refused)
        assertTrue("first entry" in logText())

        OfflineTestEnv.routes["/feedback"] = { MockResponse().setBody("""{"code":200,"message":"ok"}""") }
        reportThenLog("fourth entry", "fifth entry")
        assertTrue("first entry" !in logText())
    }
}
