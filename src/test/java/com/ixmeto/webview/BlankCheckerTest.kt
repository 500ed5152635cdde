package com.ixmeto.webview

import android.graphics.Color
import android.os.Looper
import android.view.View
import com.ixmeto.library.view.HostActivity
import com.ixmeto.library.view.idle
import com.ixmeto.webview.pool.BlankChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BlankCheckerTest {
    private val activity = HostActivity.start()

    private fun shown(content: Boolean) = XSWebView(activity).apply {
        setBackgroundColor(Color.WHITE)
        if (content) addView(View(activity).apply { setBackgroundColor(Color.BLUE) }, 100, 100)
        activity.root.addView(this)
        idle()
    }

    private fun after(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        idle()
    }

    @Test
    fun whiteViewIsBlankAfterThreeSeconds() {
        val results = mutableListOf<Boolean>()
        BlankChecker.start(shown(content = false)) { results += it }
        after(2900)
        assertEquals(emptyList<Boolean>(), results)
        after(100)
        assertEquals(listOf(true), results)

        BlankChecker.start(shown(content = true)) { results += it }
        after(3000)
        assertEquals(listOf(true, false), results)
    }

    @Test
    fun stopCancelsTheCheck() {
        var result: Boolean? = null
        BlankChecker.start(shown(content = false)) { result = it }
        BlankChecker.stop()
        after(3000)
        assertNull(result)
    }
}
