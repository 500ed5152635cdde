/*
 * Tests the mini-program screen across its run modes. In offline mode a module is downloaded from
 * a published package and its pages are served from disk. An http module id opens that URL
 * directly, and failures show a message on an overlay. OfflineTestEnv is started before each test:
 * publish makes a module package available, and await polls until a condition holds. The last test
 * checks that activity results go to the attached plug-ins and that only a result none of them
 * handled is sent as a local broadcast.
 */
package com.ixmeto.webview.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixmeto.library.view.idle
import android.widget.TextView
import com.ixmeto.offlinemodule.OfflineTestEnv
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.webview.bridge
import com.ixmeto.webview.lastJs
import com.ixmeto.webview.request
import com.ixmeto.webview.sys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MiniProgramActivityTest {
    private val host = screenHost()

    @Before
    fun setUp() = OfflineTestEnv.start()

    /**
     * navigate returns a launcher, or null when the module id is empty. start opens the screen
     * from host, and opened returns the activity that was started.
     */
    private fun open(moduleId: String, path: String, mode: RunMode): MiniProgramActivity {
        MiniProgramActivity.navigate(host, moduleId, path, "prod", "", mode)!!.start()
        return host.opened<MiniProgramActivity>().get()
    }

    @Test
    fun offlineModuleIsDownloadedAndItsPageServedFromDiskAndBackGoesToThePage() {
        val entry = "http://127.0.0.1/mini/index.html"
        // The manifest maps the entry URL to a path inside the zip, which is how a request for the
        // entry finds its file on disk.
        val manifest = MppManifest("mini", "prod", "1.0.0").apply {
            entryUrl = entry
            resourceMap = mapOf(entry to "page/index.html")
        }
        // zipped without a "page/" directory entry
        OfflineTestEnv.publish(manifest, OfflineTestEnv.zip(manifest, "page/index.html" to "<p>mini</p>".toByteArray()))

        // The path ?from=app is appended to the entry, so the loaded URL is the entry plus that
        // query.
        val activity = open("mini", "?from=app", RunMode.OFFLINE)
        val web = activity.provideWebView()
        OfflineTestEnv.await { web.sys().lastLoadedUrl == "$entry?from=app" }
        assertNull(activity.overlay())
        // The request carries the query string yet is still served from the mapped file.
        val page = web.webViewClient.shouldInterceptRequest(web, request("$entry?from=app"))
        assertEquals("<p>mini</p>", page.data.reader().readText())
        // "重新进入" loads the entry again, into a new view
        activity.reload()
        // provideWebView is read again because reload puts a new view in place.
        val again = activity.provideWebView()
        OfflineTestEnv.await { again.sys().lastLoadedUrl == "$entry?from=app" }

        // With the view unable to go back, the back press is handed to the page. Once the page
        // calls dsinit, it receives an XSMiniProgramApi.onBackClick message, and the activity is
        // finishing.
        again.sys().setCanGoBack(false)
        activity.onBackPressed()
        again.bridge().call("_dsb.dsinit", "{}")
        assertTrue(again.lastJs()!!.contains("XSMiniProgramApi.onBackClick"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun httpModuleIdsOpenDirectlyOtherwiseTheScreenSaysWhatFailed() {
        val url = "http://127.0.0.1:9/app.html"
        val auto = open(url, "", RunMode.AUTO)
        // In AUTO mode the URL is loaded only after a wait, so it is awaited; in ONLINE mode it
        // has already been loaded when open returns.
        OfflineTestEnv.await { auto.provideWebView().sys().lastLoadedUrl == url }

        val online = open(url, "", RunMode.ONLINE)
        assertEquals(url, online.provideWebView().sys().lastLoadedUrl)
        // ONLINE mode with a module id that is not a URL shows its overlay message at once.
        // OFFLINE mode shows its failure message only after the download attempt fails.
        assertEquals("跳转地址不正确", open("nowhere", "", RunMode.ONLINE).overlay())

        val offline = open("nowhere", "", RunMode.OFFLINE)
        OfflineTestEnv.await { offline.overlay() == "小程序下载失败，请重试" }

        // An empty module id opens nothing: navigate returns null and shows a toast. The RunMode
        // argument is left out here, so it has a default.
        assertNull(MiniProgramActivity.navigate(host, "", "", "prod", ""))
        assertEquals("跳转失败，moduleId 为空", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resultsGoToTheAttachedPluginsAndOnlyUnhandledOnesAreBroadcast() {
        val activity = open("http://127.0.0.1:9/app.html", "", RunMode.ONLINE)
        val codes = mutableListOf<Int>()
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { codes += intent.getIntExtra("request_code", 0) }
        }, IntentFilter("com.ixmeto.action.localBoradcast"))
        val pick = Intent(Intent.ACTION_PICK)
        // Picks are started for codes 9 and 7 and answered with RESULT_OK. RecordingPlugin sees
        // both, but only 7 is broadcast, so 9 is handled by an attached plug-in and 7 is not.
        for (code in listOf(9, 7)) {
            activity.startActivityForResult(pick, code)
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null)
        }
        idle()
        assertEquals(listOf("result 9", "result 7"), RecordingPlugin.calls.takeLast(2))
        assertEquals(listOf(7), codes)
    }
}
