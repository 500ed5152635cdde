/*
 * Logs four messages through LogUtil and checks its queries: a text query keeps, in logging order,
 * the entries whose message contains the text, and the warn query keeps only the WARN and ERROR
 * entries among them.
 */
package lib.common.core.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogUtilTest {

    @Test
    fun queriesFilterByTextAndWarnQueryKeepsWarningsAndErrors() {
        LogUtil.log("order 1 loaded")
        LogUtil.warn("order 2 slow")
        LogUtil.d("cart ready")
        LogUtil.e("order 3 failed")

        assertEquals(listOf("order 1 loaded", "order 2 slow", "order 3 failed"),
            LogUtil.queryLogs("order ").map { it.message })
        val warnings = LogUtil.queryWarnLogs("order ")
        assertEquals(listOf("order 2 slow", "order 3 failed"), warnings.map { it.message })
        assertEquals(listOf(LogLevel.WARN, LogLevel.ERROR), warnings.map { it.level })
        // Only the newest DEBUG entry is compared, so other entries in the unfiltered result do
        // not break the check.
        assertEquals("cart ready", LogUtil.queryLogs().last { it.level == LogLevel.DEBUG }.message)
    }
}
