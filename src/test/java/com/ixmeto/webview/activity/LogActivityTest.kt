/*
 * Drives the log viewer screen against three entries written through LogUtil. A filter text box
 * narrows the list, and a switch keeps only the warning and the error. Long messages are shortened
 * for display, a tap copies an entry's full text and shows a toast, and two buttons jump to the
 * top and the bottom. The screen is opened through navigate from a host activity, and idle()
 * follows each change so the list is rebuilt and laid out before it is read.
 */
package com.ixmeto.webview.activity

import android.content.ClipboardManager
import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixmeto.library.view.HostActivity
import com.ixmeto.library.view.idle
import com.ixmeto.webview.R
import lib.common.core.util.LogUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LogActivityTest {
    @Test
    fun listsFiltersShowsWarningsJumpsAndCopiesTheLogs() {
        // "logjob dump " plus 600 characters is 612 characters, so the shown text is cut to the
        // first 500 followed by ten dots.
        val long = "logjob dump " + "x".repeat(600)
        LogUtil.info("logjob scan ok")
        LogUtil.warn("logjob scan slow")
        LogUtil.error(long)
        val host = HostActivity.start()
        LogActivity.navigate(host)!!.start()
        val activity = host.opened<LogActivity>().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_log)
        val filter = activity.findViewById<EditText>(R.id.et_log)

        // logjob matches all three entries, which are listed in the order they were written.
        filter.setText("logjob")
        idle()
        assertEquals(listOf("logjob scan ok", "logjob scan slow", long.take(500) + ".........."), list.texts())
        activity.findViewById<SwitchCompat>(R.id.sw_log).isChecked = true
        // The filter text is set again after the switch is turned on, so the list is rebuilt under
        // both conditions.
        filter.setText("logjob")
        idle()
        assertEquals(listOf("logjob scan slow", long.take(500) + ".........."), list.texts())
        // The first row, now the warning, is drawn in #C7AB1A.
        assertEquals(Color.parseColor("#C7AB1A"), (list.getChildAt(0) as TextView).currentTextColor)

        // Tapping the shortened error row copies the full 612-character message, not the displayed
        // text.
        list.getChildAt(1).performClick()
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(long, clipboard.primaryClip!!.getItemAt(0).text)

        // Clearing the filter brings back every entry before the top and bottom jumps are checked.
        filter.setText("")
        activity.findViewById<android.view.View>(R.id.iv_top).performClick()
        idle()
        val layout = list.layoutManager as LinearLayoutManager
        assertEquals(0, layout.findFirstVisibleItemPosition())
        activity.findViewById<android.view.View>(R.id.iv_bottom).performClick()
        idle()
        assertEquals(list.adapter!!.itemCount - 1, layout.findLastVisibleItemPosition())
    }
}
