/*
 * Checks the toolbar's title, its refresh and back buttons and how it picks the title colour. A
 * white background gives black text and the dark #336699 gives white text. An unparseable string
 * keeps the last valid background but turns the text black, and back finishes the host activity.
 */
package com.ixmeto.library.view

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.ixmeto.library.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XsToolBarTest {

    @Test
    fun showsTitleRefreshesGoesBackAndPicksAReadableTitleColour() {
        val activity = HostActivity.start()
        val bar = XsToolBar(activity)
        // Added to the activity's root view so the bar sits in a started window before its colours
        // and clicks are checked.
        activity.root.addView(bar)
        val title = bar.findViewById<TextView>(R.id.toolbarTitle)
        var refreshes = 0
        bar.setOnClickRefreshListener { refreshes++ }
        bar.setTitle("原生日志")
        bar.setToolbarColor("#FFFFFF")
        idle()
        assertEquals("原生日志", title.text.toString())
        assertEquals(Color.BLACK, title.currentTextColor)

        bar.setToolbarColor("#336699")
        idle()
        assertEquals(Color.parseColor("#336699"), (bar.background as ColorDrawable).color)
        assertEquals(Color.WHITE, title.currentTextColor)

        // An unparseable colour must not throw; the background keeps the previous colour while the
        // title resets to black.
        bar.setToolbarColor("not a colour")
        idle()
        assertEquals(Color.parseColor("#336699"), (bar.background as ColorDrawable).color)
        assertEquals(Color.BLACK, title.currentTextColor)

        bar.findViewById<View>(R.id.toolbarRefresh).performClick()
        assertEquals(1, refreshes)
        bar.findViewById<View>(R.id.ivBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
