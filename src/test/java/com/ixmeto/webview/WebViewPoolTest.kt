/*
 * Exercises the web-view pool's life cycle. After init, the pool builds a spare view once the main
 * looper goes idle, and obtain hands a view out on a context wrapper pointing at the caller's
 * activity. recycle keeps at most one idle view and destroys the rest. removeFromPools makes the
 * pool forget a view, so the next obtain builds a new one on the spot. onMain runs each call the
 * way the app does, as a main-looper message followed by an idle.
 */
package com.ixmeto.webview

import android.content.MutableContextWrapper
import android.os.Handler
import android.os.Looper
import com.ixmeto.library.view.HostActivity
import com.ixmeto.library.view.idle
import com.ixmeto.webview.pool.WebViewPool
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebViewPoolTest {
    private val activity = HostActivity.start()

    /** Runs [block] as a message on the main looper, as the app's callers do; the looper then
     * goes idle, which is when the pool builds its spare view. */
    private fun <T> onMain(block: () -> T): T {
        // result is set inside the posted block, so it stays null until idle() has run the
        // message. If the block never ran, the !! throws.
        var result: T? = null
        Handler(Looper.getMainLooper()).post { result = block() }
        idle()
        return result!!
    }

    @Test
    fun poolHandsOutRecyclesAndDrops() {
        noNetwork(activity)
        onMain { WebViewPool.init(RuntimeEnvironment.getApplication(), true) }
        val first = onMain { WebViewPool.obtain(activity, "http://localhost/") }
        // the spare built while the looper idled: its page was cleared when it was built
        assertNotNull(first.sys().lastLoadDataWithBaseURL)
        // The handed-out view's context is a MutableContextWrapper whose base was switched to the
        // obtaining activity.
        assertSame(activity, (first.context as MutableContextWrapper).baseContext)
        assertNotNull(first.bridge())

        WebViewPool.recycle(first)
        // the spare built after the first obtain is the one idle view kept
        assertTrue(first.isDestroyed())
        // second is the idle spare, not a revived first.
        val second = WebViewPool.obtain(activity, "http://localhost/")
        assertNotSame(first, second)
        WebViewPool.recycle(second)
        // The pool's idle slot was empty, so the recycled second view is kept alive and handed
        // straight back by the next obtain.
        assertFalse(second.isDestroyed())
        assertSame(second, WebViewPool.obtain(activity, "http://localhost/"))

        WebViewPool.recycle(second)
        // Once second is removed, the pool holds no idle view, so the next obtain builds one on
        // demand. That view's page was never cleared, hence the null last load.
        WebViewPool.removeFromPools(second)
        val third = WebViewPool.obtain(activity, "http://localhost/")
        assertNotSame(second, third)
        assertNull(third.sys().lastLoadDataWithBaseURL)
    }
}
