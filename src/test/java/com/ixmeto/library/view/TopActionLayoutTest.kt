/*
 * Checks that the top action bar passes a close click straight to its listener but throttles
 * refresh clicks. A refresh right after the close click is swallowed and shows a toast. Once the
 * clock moves past three seconds, only the first of two quick refresh clicks reaches the listener.
 */
package com.ixmeto.library.view

import android.os.Looper
import android.view.View
import com.ixmeto.library.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// instrumented so that its System.currentTimeMillis() follows Robolectric's clock
@Config(instrumentedPackages = ["com.ixmeto.library.view.TopActionLayout"])
class TopActionLayoutTest {

    @Test
    fun closesAndRefreshesAtMostOncePerThreeSeconds() {
        val actions = TopActionLayout(HostActivity.start())
        var closes = 0
        var refreshes = 0
        actions.setOnCloseClickListener { closes++ }
        actions.setOnRefreshClickListener { refreshes++ }
        val refresh = actions.findViewById<View>(R.id.iv_refresh)

        actions.findViewById<View>(R.id.iv_close).performClick()
        assertEquals(1, closes)

        refresh.performClick()
        assertEquals(0, refreshes)
        assertEquals("正在刷新,请稍候", ShadowToast.getTextOfLatestToast())

        // Advances the main looper clock by 3001 ms, one millisecond beyond a three-second window,
        // so the next refresh click counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3001))
        refresh.performClick()
        refresh.performClick()
        assertEquals(1, refreshes)
    }
}
