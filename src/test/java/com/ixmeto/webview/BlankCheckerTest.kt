/*
 * Checks BlankChecker's blank-page detection on views that are actually drawn. Each view is a
 * white XSWebView, with or without a blue child, attached to a host activity, and the checker's
 * callback collects the results. The checker's timer runs on wall-clock time, so the tests sleep
 * in short steps and idle the main looper until a result arrives or a deadline passes.
 */
package com.ixmeto.webview

import android.graphics.Color
import android.view.View
import com.ixmeto.library.view.HostActivity
import com.ixmeto.library.view.idle
import com.ixmeto.webview.pool.BlankChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BlankCheckerTest {
    private val activity = HostActivity.start()

    /**
     * Builds a white view, optionally with a 100 by 100 blue child so that not every pixel is the
     * background colour. The view is attached to the activity's root and laid out before the
     * checker sees it.
     */
    private fun shown(content: Boolean) = XSWebView(activity).apply {
        setBackgroundColor(Color.WHITE)
        if (content) addView(View(activity).apply { setBackgroundColor(Color.BLUE) }, 100, 100)
        activity.root.addView(this)
        idle()
    }

    /** BlankChecker's java.util.Timer runs on real time: the main looper is idled until [done]. */
    private fun waitUntil(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        // The loop stops as soon as done is true or ms have passed. With the default done it
        // always waits the full ms, which stopCancelsTheCheck relies on to outwait the timer.
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    @Test
    fun whiteViewIsBlankAfterThreeSeconds() {
        val results = mutableListOf<Boolean>()
        val started = System.currentTimeMillis()
        BlankChecker.start(shown(content = false)) { results += it }
        waitUntil(5000) { results.isNotEmpty() }
        assertEquals(listOf(true), results)
        // At least 3000 ms must pass before the first result, so the check never fires before its
        // delay.
        assertTrue(System.currentTimeMillis() - started >= 3000)

        // A second start on a view with content yields false, and the first check does not report
        // again in the meantime.
        BlankChecker.start(shown(content = true)) { results += it }
        waitUntil(5000) { results.size == 2 }
        assertEquals(listOf(true, false), results)
    }

    @Test
    fun stopCancelsTheCheck() {
        var result: Boolean? = null
        BlankChecker.start(shown(content = false)) { result = it }
        BlankChecker.stop()
        // 3500 ms is longer than the 3-second delay seen above, so a null result means the stopped
        // timer never called back.
        waitUntil(3500)
        assertNull(result)
    }
}
