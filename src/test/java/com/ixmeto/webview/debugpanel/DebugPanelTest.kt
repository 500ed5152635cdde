/*
 * Checks the debug tools a screen adds when X5 debugging is on: a draggable floating button placed
 * in the activity's window manager, and the panel dialog it opens. openPanel taps the button and
 * maps each list row by its single text, so tests click items by label. Screens started from the
 * panel are read back from the activity's next started intent.
 */
package com.ixmeto.webview.debugpanel

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.ixmeto.library.view.idle
import com.ixmeto.offlinemodule.OfflineTestEnv
import com.ixmeto.webview.R
import com.ixmeto.webview.WebViewInitializer
import com.ixmeto.webview.activity.LogActivity
import com.ixmeto.webview.activity.MiniProgramActivity
import com.ixmeto.webview.activity.MiniProgramInfoActivity
import com.ixmeto.webview.activity.RunMode
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.webview.activity.opened
import com.ixmeto.webview.activity.screenHost
import com.ixmeto.webview.activity.texts
import com.ixmeto.webview.sys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class DebugPanelTest {
    private val host = screenHost()

    @Before
    fun setUp() = WebViewInitializer.setX5Enabled(true)

    /** The floating button the screen put in its window manager. */
    private fun Activity.floatingButton() =
        Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.filterIsInstance<AppCompatButton>().singleOrNull()

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** Taps the floating button: the panel's items by their labels. */
    private fun Activity.openPanel(): Map<String, View> {
        val button = floatingButton()!!
        touch(button, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(button, MotionEvent.ACTION_UP, 10f, 10f)
        idle()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_panel_fun_list)
        // Each row must hold exactly one text. Labels must also differ, or associateBy keeps only
        // the last row with that label. A two-line label stays a single key.
        return (0 until list.childCount).map { list.getChildAt(it) }.associateBy { it.texts().single() }
    }

    @Test
    fun webScreenHasADraggableButtonWhosePanelOpensTheLogClosesDebugAndTheScreen() {
        WebViewActivity.navigate(host, "http://127.0.0.1/index.html")!!.start()
        val activity = host.opened<WebViewActivity>().get()
        val button = activity.floatingButton()!!
        assertEquals("方舟调试工具", button.text)
        touch(button, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(button, MotionEvent.ACTION_MOVE, 100f, 200f)
        // the button followed the finger: the release is at the grabbed spot of it, and no click
        touch(button, MotionEvent.ACTION_UP, 10f, 10f)
        val params = button.layoutParams as WindowManager.LayoutParams
        // The button moves by the finger's travel from the grab at (10, 10) to (100, 200), that is
        // 90 and 190. y also loses a twenty-fifth of the screen height: at 800 px high that gives
        // 190 - 32 = 158.
        assertEquals(listOf(90, 190 - activity.resources.displayMetrics.heightPixels / 25), listOf(params.x, params.y))
        assertNull(ShadowDialog.getLatestDialog())

        val items = activity.openPanel()
        // The map keeps the list's order, so this checks both the web screen's items and their
        // order.
        assertEquals(listOf("关闭", "X5调试页", "原生LOG", "关闭\n调试模式"), items.keys.toList())
        items.getValue("原生LOG").performClick()
        // Picking an item dismisses the panel and then starts the log screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(LogActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.openPanel().getValue("关闭\n调试模式").performClick()
        assertEquals("已关闭调试模式，下次启动 App 生效", ShadowToast.getTextOfLatestToast())
        // The toggle clears the X5 flag at once, while the toast says it applies at the next
        // launch.
        assertFalse(WebViewInitializer.isX5Enabled)
        activity.openPanel().getValue("关闭").performClick()
        assertTrue(activity.isFinishing)
        // Closing also takes the floating button out of the window manager.
        assertNull(activity.floatingButton())
    }

    @Test
    fun miniProgramPanelSwitchesEnvironmentAndDetailsTheModule() {
        // The offline test environment is started before the screen opens; await then waits until
        // the module's entry URL has been loaded.
        OfflineTestEnv.start()
        MiniProgramActivity.navigate(host, "demo", "", "prod", "", RunMode.OFFLINE)!!.start()
        val activity = host.opened<MiniProgramActivity>().get()
        OfflineTestEnv.await { activity.provideWebView().sys().lastLoadedUrl == "https://demo.example/index.html" }

        val items = activity.openPanel()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("小程序ID：demo", dialog.findViewById<TextView>(R.id.tv_panel_module_id).text)
        // A mini program's panel lists every ConsoleItem, more than the web screen's four.
        assertEquals(ConsoleItem.values().size, dialog.findViewById<RecyclerView>(R.id.rv_panel_fun_list).adapter!!.itemCount)
        items.getValue("切换环境").performClick()
        val switch = shadowOf(activity).nextStartedActivity
        // The environment switch starts an activity carrying a settings key built from the module
        // ID and a query string naming the module.
        assertEquals("grape_module_setting-grape_setting_demo", switch.getStringExtra("key_mini_app_module_id"))
        assertEquals("?appId=com.xsyxsc.swms&appVersion=1.0&moduleId=demo", switch.getStringExtra("key_mini_app_path"))

        activity.openPanel().getValue("详情信息").performClick()
        // The details item launches MiniProgramInfoActivity, and its rows hold the module's
        // version and update strategy.
        val info = activity.opened<MiniProgramInfoActivity>().get()
        assertTrue(info.findViewById<RecyclerView>(R.id.rv_mini_program_info_list).texts()
            .containsAll(listOf("ID", "demo", "版本", "1.0.0", "更新策略", "强更")))
    }
}
