/*
 * Drives WebViewActivity under Robolectric. Each test launches it from the shared host with a
 * PageConfig, then calls the web view's clients, the JS bridge and the activity lifecycle by hand.
 * It checks the toolbar, progress bar, loading overlay, toasts, local broadcasts and plug-in
 * calls. ProgressShadow sets the progress the page reports, and BlankChecker's timed checks are
 * stopped after every test.
 */
package com.ixmeto.webview.activity

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.MutableContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixmeto.library.view.WebProgress
import com.ixmeto.library.view.idle
import com.ixmeto.webview.R
import com.ixmeto.webview.activity.WebViewActivity.PageConfig
import com.ixmeto.webview.bridge
import com.ixmeto.webview.lastJs
import com.ixmeto.webview.pool.BlankChecker
import com.ixmeto.webview.sys
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ProgressShadow::class])
class WebViewActivityTest {
    /**
     * Built for each test instance before setUp runs, so every test starts with the settings store
     * set up and the network off.
     */
    private val host = screenHost()
    private val url = "http://127.0.0.1/index.html"

    @Before
    fun setUp() {
        // The progress value is static, so a 100 left by an earlier test would make a fresh page
        // look fully loaded.
        ProgressShadow.progress = 0
    }

    @After
    fun stopBlankChecks() = BlankChecker.stop()

    private fun open(config: PageConfig, url: String = this.url) =
        WebViewActivity.navigate(host, url, config)!!.start().let { host.opened<WebViewActivity>() }

    @Test
    fun pageLoadsInAPooledWebViewWithToolbarProgressLifecycleAndBack() {
        // The call list is shared, so it is emptied before the test checks the exact sequence.
        RecordingPlugin.calls.clear()
        val controller = open(PageConfig(toolbarColor = "#336699", headers = mapOf("X-Token" to "t1")))
        val activity = controller.get()
        val web = activity.provideWebView()
        assertEquals(url, web.sys().lastLoadedUrl)
        assertEquals("t1", web.sys().lastAdditionalHttpHeaders["X-Token"])
        // The web view's context is a MutableContextWrapper whose base is this activity.
        assertSame(activity, (web.context as MutableContextWrapper).baseContext)
        assertEquals(Color.parseColor("#336699"), (activity.findViewById<View>(R.id.xsToolbar).background as ColorDrawable).color)
        assertEquals(listOf("attach", "resume"), RecordingPlugin.calls)
        // the pinned anim ids (com.ixmeto.webview.Anim) name the slide-in and the stay
        assertEquals(listOf("anim_right_in", "anim_stay"), shadowOf(activity).run {
            listOf(pendingTransitionEnterAnimationResourceId, pendingTransitionExitAnimationResourceId)
        }.map { activity.resources.getResourceEntryName(it) })

        val progress = activity.findViewById<WebProgress>(R.id.webProgress)
        web.webChromeClient.onProgressChanged(web, 40)
        assertEquals(40, progress.progress)
        // onPageFinished reads the progress through ProgressShadow, so 100 is set first to make
        // the page count as fully loaded.
        ProgressShadow.progress = 100
        web.webViewClient.onPageFinished(web, url)
        assertFalse(progress.isShown)

        // the page hears its lifecycle once its bridge is up
        web.bridge().call("_dsb.dsinit", "{}")
        assertTrue(web.lastJs()!!.contains("XSLifeApi.onPageResume"))
        controller.pause()
        assertTrue(web.lastJs()!!.contains("XSLifeApi.onPagePause"))

        web.sys().setCanGoBack(true)
        // goBackInvocations is read before the press, so the check holds whatever earlier calls
        // did.
        val backs = web.sys().goBackInvocations
        activity.onBackPressed()
        assertEquals(backs + 1, web.sys().goBackInvocations)
        assertFalse(activity.isFinishing)
        web.sys().setCanGoBack(false)
        // the page's closePage goes back as the back button does
        web.bridge().call("_dsb.closePage", "{}")
        // The close takes effect only once the main looper runs, hence idle() before the finishing
        // check.
        idle()
        assertTrue(activity.isFinishing)

        controller.stop().destroy()
        assertTrue(web.lastJs()!!.contains("XSLifeApi.onPageDestroy"))
        assertEquals("detach", RecordingPlugin.calls.last())
        assertNull(web.parent)
    }

    @Test
    fun withoutToolbarTheOverlayCarriesProgressAndCloseAndBackGoesToTheLauncher() {
        // With no toolbar, the loading overlay shows the percentage itself and holds the close
        // button. backToDesktopWhenGoBack turns a back press with no history into a jump to the
        // home screen instead of a finish.
        val activity = open(PageConfig(backToDesktopWhenGoBack = true, showToolbar = false, useDefaultLoadingAnim = false)).get()
        val web = activity.provideWebView()
        assertFalse(activity.findViewById<View>(R.id.xsToolbar).isShown)
        assertEquals("加载中 0%", activity.overlay())
        web.webChromeClient.onProgressChanged(web, 40)
        assertEquals("加载中 40%", activity.overlay())

        activity.findViewById<View>(com.ixmeto.library.R.id.iv_close).performClick()
        assertEquals("当前页面不允许返回", ShadowToast.getTextOfLatestToast())
        web.sys().setCanGoBack(false)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        // The jump is an intent with CATEGORY_HOME started from the activity, which stays open.
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))

        ProgressShadow.progress = 100
        web.webViewClient.onPageFinished(web, url)
        assertNull(activity.overlay())
    }

    @Test
    fun blankUrlToastsAndFinishes() {
        // A URL of a single space still gets an intent from navigate; the screen rejects it in
        // onCreate.
        WebViewActivity.navigate(host, " ", PageConfig())!!.start()
        // finished in onCreate: a device goes straight on to onDestroy
        val controller = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(host).nextStartedActivity).create()
        assertEquals("跳转地址为空", ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }

    @Test
    fun unconsumedResultsAndPermissionResultsAreBroadcastLocally() {
        val activity = open(PageConfig()).get()
        val received = mutableListOf<Intent>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent }
        }
        val broadcasts = LocalBroadcastManager.getInstance(activity)
        broadcasts.registerReceiver(receiver, IntentFilter("com.ixmeto.action.localBoradcast"))
        broadcasts.registerReceiver(receiver, IntentFilter("com.ixmeto.action.localBoradcast.requestPermission"))

        val pick = Intent(Intent.ACTION_PICK)
        // the attached plug-in handles request 9: not broadcast
        activity.startActivityForResult(pick, 9)
        // receiveResult delivers to onActivityResult, and the plug-in returns true only for
        // request 9.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null)
        assertEquals("result 9", RecordingPlugin.calls.last())
        activity.startActivityForResult(pick, 7)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra("picked", "a.png"))
        activity.onRequestPermissionsResult(8, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        // Local broadcasts are delivered through the main looper, so idle() must run before
        // received is read.
        idle()

        // Request 9 is absent because the plug-in consumed it. 7 comes from the activity result
        // and 8 from the permission callback, in that order.
        assertEquals(listOf(7, 8), received.map { it.getIntExtra("request_code", 0) })
        assertEquals(Activity.RESULT_OK, received[0].getIntExtra("result_code", 0))
        assertEquals("a.png", received[0].getParcelableExtra<Intent>("result_data")!!.getStringExtra("picked"))
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), received[1].getStringArrayExtra("result_permissions"))
        assertArrayEquals(intArrayOf(0), received[1].getIntArrayExtra("result_grants"))
    }

    /** BlankChecker's Timer runs on real time (3 s a check): the main looper is idled until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        // Twice the 3 s check period, so a check that just missed its turn still gets another; the
        // final assert fails the test on timeout.
        val end = System.currentTimeMillis() + 6000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(done())
    }

    @Test
    fun aBlankPageReloadsThenReloadsWithoutOfflinePackageThenShowsTheErrorWithRetry() {
        val activity = open(PageConfig()).get()
        val web = activity.provideWebView()
        // With native graphics the view is really drawn, and a page that is all white is what this
        // test expects the check to count as blank.
        web.setBackgroundColor(Color.WHITE)
        ProgressShadow.progress = 100
        val reloads = web.sys().reloadInvocations

        // Each onPageFinished at progress 100 leads to a blank check. The first blank result
        // reloads. The second reloads with the offline package off. The third shows the error
        // overlay.
        web.webViewClient.onPageFinished(web, url)
        waitUntil { web.sys().reloadInvocations == reloads + 1 }
        assertTrue(web.enableOfflinePackage)
        web.webViewClient.onPageFinished(web, url)
        waitUntil { web.sys().reloadInvocations == reloads + 2 }
        assertFalse(web.enableOfflinePackage)
        web.webViewClient.onPageFinished(web, url)
        waitUntil { activity.overlay() == "遇到了些小问题\n请稍后重试~" }

        activity.findViewById<View>(com.ixmeto.library.R.id.bt_retry).performClick()
        // Retry reloads once more, the third reload counted from the start.
        assertEquals(reloads + 3, web.sys().reloadInvocations)
    }
}
