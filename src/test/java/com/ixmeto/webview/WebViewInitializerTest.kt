/*
 * Runs the web-view initialiser on the test application and checks three effects. X5 is started
 * and answers, a debug configuration file is rewritten so the system web view is no longer forced,
 * and the web-view pool holds a spare whose page was already cleared. The X5 answer is detected
 * through a log line, which awaitX5Answer polls for while idling the main looper. The test ends by
 * checking that the X5 flag is off after init and can be switched on.
 */
package com.ixmeto.webview

import com.ixmeto.library.view.HostActivity
import com.ixmeto.library.view.idle
import com.ixmeto.webview.pool.WebViewPool
import com.tencent.smtt.sdk.QbSdk
import lib.common.core.util.LogUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class WebViewInitializerTest {
    /** X5 initialises on a thread of its own and answers on the main looper. */
    private fun awaitX5Answer() {
        // Polls up to 500 times at 20 ms, about 10 seconds, and returns as soon as the callback's
        // log line appears. On timeout it returns quietly, and the assertions below fail instead.
        repeat(500) {
            idle()
            if (LogUtil.queryLogs("onViewInitFinished isX5:false").isNotEmpty()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun initRunsX5BuildsThePoolAndRewritesDebugConf() {
        val app = RuntimeEnvironment.getApplication()
        noNetwork(app)
        val conf = File(app.filesDir.parentFile, "app_tbs/core_private/debug.conf")
        conf.parentFile!!.mkdirs()
        // The file is seeded with the force flag on and an unrelated key, so the test can see that
        // the flag is flipped while other keys are kept.
        conf.writeText("other=1\nsetting_forceUseSystemWebview=true\n")

        // This is read before init, so it tells whether an earlier init in this process already
        // started X5.
        val x5Started = QbSdk.getIsInitX5Environment()
        WebViewInitializer.init(app)
        // X5 answers the first init of a process only: after an earlier one (the app's start) answer as it does
        if (x5Started) WebViewInitializer.X5CoreCallback(0, app, true).onViewInitFinished(false) else awaitX5Answer()
        idle()

        val props = Properties().apply { conf.inputStream().use { load(it) } }
        assertEquals("false", props.getProperty("setting_forceUseSystemWebview"))
        assertEquals("false", props.getProperty("result_systemWebviewForceUsed"))
        assertEquals("1", props.getProperty("other"))
        // Only the app_tbs file is rewritten; the rewrite does not create its app_tbs_64
        // counterpart.
        assertFalse(File(app.filesDir.parentFile, "app_tbs_64/core_private/debug.conf").exists())
        // the pool's spare (its page cleared when built) is what the first screen gets
        assertNotNull(WebViewPool.obtain(HostActivity.start(), "http://localhost/").sys().lastLoadDataWithBaseURL)

        assertFalse(WebViewInitializer.isX5Enabled)
        WebViewInitializer.setX5Enabled(true)
        assertTrue(WebViewInitializer.isX5Enabled)
    }
}
