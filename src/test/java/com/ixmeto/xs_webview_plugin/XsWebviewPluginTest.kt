/*
 * Drives the webview plug-in through its "xs_webview_plugin" channel from a DartPlayer on the
 * app's MainActivity. A handler on "xs_webview_plugin/native" plays Dart's side: it records every
 * call in told and answers any call that carries a randomId on "xs_webview_plugin/callback".
 * onUnhandledJsMethodInvoked gets unhandled and every other call gets answer, so a test sets these
 * before it triggers a JS call. Tests then build the activities the plug-in started and check
 * pages, dialogs, results and bridge calls, passing activity results back by hand.
 */
package com.ixmeto.xs_webview_plugin

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.ixmeto.library.view.HostActivity
import com.ixmeto.library.view.LoadingDialog
import com.ixmeto.library.view.idle
import com.ixmeto.offlinemodule.OfflineTestEnv
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.swms.MainActivity
import com.ixmeto.webview.EchoApi
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.activity.RecordingPlugin
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.webview.bridge
import com.ixmeto.webview.bridge.JsBridgeMonitor
import com.ixmeto.webview.lastJs
import com.ixmeto.webview.noNetwork
import com.ixmeto.xs_webview_plugin.flutter.FakeActivity
import com.ixmeto.xs_webview_plugin.flutter.TransparentFakeActivity
import com.ixmeto.xs_webview_plugin.utils.ReflectUtil
import io.flutter.embedding.android.DartPlayer
import io.flutter.embedding.android.DartReplies
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel
import lib.common.core.config.theme.ThemeColors
import lib.shared.common.config.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class XsWebviewPluginTest {
    private lateinit var main: MainActivity
    private lateinit var dart: DartPlayer
    /** What the native side told Dart on xs_webview_plugin/native: method and arguments. */
    private val told = mutableListOf<Pair<String, Any?>>()
    /** Dart's answers to the JS calls it is asked about, and to those no native API takes. */
    private var answer = "continue"
    /**
     * This answer is read only for onUnhandledJsMethodInvoked.
     */
    private var unhandled = ""

    /** Starts the app as a device does, Dart listening on the plug-in's native channel. */
    @Before
    fun start() {
        // the plug-in observes the activities of the first Application only (one per process on a device)
        XsWebviewPlugin::class.java.getDeclaredField("hasRegisterLifecycleObserver").apply { isAccessible = true }.setBoolean(null, false)
        noNetwork(RuntimeEnvironment.getApplication())
        // Building MainActivity attaches its engine and the plug-in, whose channel the DartPlayer
        // then talks to.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = dartOf(main)
    }

    @After
    fun stop() = JsBridgeMonitor.instance.setMonitor(null as JsBridgeMonitor.InvokeListener?)

    /**
     * Each Flutter activity gets its own player, so a page in another activity, such as
     * FakeActivity, can send calls as its own Dart.
     */
    private fun dartOf(activity: io.flutter.embedding.android.FlutterActivity) = DartPlayer(activity).apply {
        setMethodCallHandler("xs_webview_plugin/native") { call, result ->
            told += call.method to call.arguments
            (call.arguments as? Map<*, *>)?.get("randomId")?.let {
                // The randomId is echoed back so the plug-in can match this answer to the call
                // waiting for it.
                invokeMethod("xs_webview_plugin/callback", call.method, mapOf("randomId" to it,
                    "result" to if (call.method == "onUnhandledJsMethodInvoked") unhandled else answer), null)
            }
            // Every native call is acknowledged with null, whether or not a callback was sent.
            result.success(null)
        }
    }

    private fun call(method: String, args: Map<String, Any?>? = null, player: DartPlayer = dart) =
        DartReplies.call(player, "xs_webview_plugin", method, args)

    /** A call whose reply comes later: read it through the returned function. */
    private fun later(method: String, args: Map<String, Any?>): () -> Any? {
        // The callback writes reply, so the returned function reads whatever has arrived by the
        // time it is called.
        var reply: Any? = null
        dart.invokeMethod("xs_webview_plugin", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(code: String, message: String?, details: Any?) { reply = "error $code" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        idle()
        return { reply }
    }

    /**
     * Each read takes the next started intent, so two reads in a row return different activities.
     */
    private fun started() = shadowOf(main).nextStartedActivity

    @Test
    fun webPageOpensWithItsConfigAndDartGetsWhatThePageFinishedWith() {
        // The reply stays null until the opened page finishes and its result reaches main.
        val reply = later("navigateToWebViewPage", mapOf("url" to "http://127.0.0.1:9/page", "toolbarColor" to "#FF0000",
            "showToolbar" to true, "headers" to mapOf("k" to "v")))
        val opened = shadowOf(main).nextStartedActivityForResult
        // The intent carries the page settings as one serialized PageConfig, equal to the one the
        // companion builds from the same arguments.
        assertEquals(WebViewPageConfig, opened.intent.getSerializableExtra("key_page_config"))
        val page = Robolectric.buildActivity(WebViewActivity::class.java, opened.intent).setup().get()

        // the page closes itself through the JS custom protocol, once Dart lets the call through
        page.provideWebView().bridge().call("finishWithParams", """{"data":"{\"params\":\"{\\\"picked\\\":7}\"}","_dscbstub":"cb"}""")
        idle()
        // Dart hears when the call it let through has finished
        assertEquals(listOf("onJsMethodInvoked", "onJsMethodInvokeFinished"), told.map { it.first })
        // Both notices carry the same randomId, so Dart can pair the finish notice with the call
        // it let through.
        assertEquals(1, told.map { (it.second as Map<*, *>)["randomId"] }.distinct().size)
        assertTrue(page.isFinishing)
        assertEquals(256, shadowOf(page).resultCode)
        // Robolectric does not deliver activity results by itself, so the test passes the page's
        // result code and intent to main.
        shadowOf(main).receiveResult(opened.intent, 256, shadowOf(page).resultIntent)
        idle()
        // The reply is the params string, unwrapped from both JSON layers of the bridge message.
        assertEquals("""{"picked":7}""", reply())
    }

    @Test
    fun appAndUserInfoAreStoredForTheScreens() {
        assertEquals(true, call("setAppInfo", mapOf("themeColor" to "#3366FF", "businessType" to 2)))
        assertEquals(true, call("setUserInfo", mapOf("token" to "t0k", "tokenType" to "Bearer")))
        assertEquals(true, call("setBaseUrlForRequestProtocol", mapOf("materialBaseUrl" to "http://127.0.0.1:9/m")))
        assertEquals("#3366FF", ThemeColors.toolbarColor())
        // tmsBaseUrl stays empty because setBaseUrlForRequestProtocol was given only
        // materialBaseUrl.
        with(AppConfig.ThemeColors) { assertEquals(listOf("t0k", "Bearer", "http://127.0.0.1:9/m", ""), listOf(token, tokenType, materialBaseUrl, tmsBaseUrl)) }
        assertEquals(2, AppConfig.businessType)
        assertEquals("notImplemented", call("noSuchMethod"))
    }

    @Test
    fun flutterPageFinishesWithParamsForItsOpener() {
        // The route is url, "?" and params, so here it is "/detail?id=3".
        call("navigateToFlutterPage", mapOf("url" to "/detail", "params" to "id=3"))
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals(FakeActivity::class.java.name, opened.intent.component!!.className)
        assertEquals("/detail?id=3", opened.intent.getStringExtra("route"))
        val controller = Robolectric.buildActivity(FakeActivity::class.java, opened.intent).setup()
        val page = controller.get()

        // The page's own Dart sends finishWithParams, not main's.
        call("finishWithParams", mapOf("params" to """{"id":3}"""), dartOf(page))
        assertTrue(page.isFinishing)
        assertEquals(256, shadowOf(page).resultCode)
        // The page is destroyed before the result arrives, so the notice must come through main's
        // engine.
        controller.pause().stop().destroy()
        shadowOf(main).receiveResult(opened.intent, 256, shadowOf(page).resultIntent)
        idle()
        // back on the opener's engine: its Dart hears of it
        assertEquals("onFlutterPageBack" to """{"id":3}""", told.last())

        // opaque false picks TransparentFakeActivity, and empty params still add "?", giving
        // "/sheet?".
        call("navigateToFlutterPage", mapOf("url" to "/sheet", "params" to "", "opaque" to false))
        val sheet = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(TransparentFakeActivity::class.java.name, sheet.component!!.className)
        assertEquals("/sheet?", sheet.getStringExtra("route"))
        val other = Robolectric.buildActivity(TransparentFakeActivity::class.java, sheet).setup().get()
        // recursion true finishes the sheet and main alike.
        call("finish", mapOf("recursion" to true))
        assertTrue(other.isFinishing && main.isFinishing)
    }

    @Test
    fun dialogsShowWhatDartSent() {
        assertEquals(true, call("showDialog", mapOf("title" to "T", "content" to "C", "showCancelButton" to true)))
        val dialog = Robolectric.buildActivity(DialogActivity::class.java, started()).setup().get()
        assertEquals("T", dialog.findViewById<TextView>(R.id.tv_title).text)
        // showCancelButton true shows the cancel area, whereas forceUpdate below hides it.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.fl_cancel).visibility)
        dialog.findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(dialog.isFinishing)

        call("showUpdateDialog", mapOf("title" to "v2", "content" to "new", "url" to "http://127.0.0.1:9/app.apk", "forceUpdate" to true))
        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, started()).setup().get()
        assertEquals("new", upgrade.findViewById<TextView>(R.id.tv_content).text)
        assertEquals(View.GONE, upgrade.findViewById<View>(R.id.fl_cancel).visibility)
        // A forced update cannot be left with Back.
        upgrade.onBackPressed()
        assertFalse(upgrade.isFinishing)
        upgrade.findViewById<View>(R.id.tv_confirm).performClick()
        val view = shadowOf(upgrade).nextStartedActivity
        // Confirming the update opens the download url with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1:9/app.apk", view.action to view.dataString)
    }

    @Test
    fun homeShowsTheAskedPageAndPdfOpensWithItsUrl() {
        val pages = listOf("supply", "materialHandover", "deliveryTask", "mine", "modifyPassword", "invoiceManual")
        // The call takes one url per page name plus "index", and the pager starts on that index.
        assertEquals(true, call("navigateToHomePage", pages.associateWith { "http://127.0.0.1:9/$it" } + ("index" to 1)))
        val home = Robolectric.buildActivity(HomeActivity::class.java, started()).setup().get()
        val pager = home.window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as ViewPager }
        assertEquals(6, pager.adapter!!.count)
        assertEquals(1, pager.currentItem)
        // Every fragment in the home activity is a WebViewFragment holding its own page.
        val shown = home.supportFragmentManager.fragments.map { (it as WebViewFragment).provideWebView() }
        // each page has the JS bridge (initWebView)
        shown.single { it.initUrl == "http://127.0.0.1:9/materialHandover" }.bridge()
        // a result for a page reaches the plug-ins attached to it
        val pick = Intent(Intent.ACTION_PICK)
        // Request code 9 is started from the first fragment, and the result comes back to it
        // through the home activity.
        home.supportFragmentManager.fragments[0].startActivityForResult(pick, 9)
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, null)
        assertEquals("result 9", RecordingPlugin.calls.last())

        assertEquals(true, call("navigateToPdfPage", mapOf("url" to "http://127.0.0.1:9/a.pdf")))
        val pdf = started()
        assertEquals(PdfActivity::class.java.name to "http://127.0.0.1:9/a.pdf", pdf.component!!.className to pdf.getStringExtra("key_url"))
    }

    @Test
    fun loadingAndOfflinePackages() {
        assertEquals(true, call("showLoading"))
        idle()
        val loading = ShadowDialog.getLatestDialog() as LoadingDialog
        assertTrue(loading.isShowing)
        assertEquals(true, call("dismissLoading"))
        idle()
        assertFalse(loading.isShowing)

        OfflineTestEnv.start()
        val v1 = MppManifest("h5app", "prod", "1.0.0")
        OfflineTestEnv.publish(v1, OfflineTestEnv.zip(v1, "index.html" to "<p>1</p>".toByteArray()))
        // The call answers true before the download ends, so the test waits until version 1.0.0 is
        // stored.
        assertEquals(true, call("initOfflinePackage", mapOf("env" to "prod", "path" to "/", "appId" to "h5app")))
        val dao = AppDatabase.instance.mppManifestDao()
        OfflineTestEnv.await { dao.getSpecifiedModuleByVersion("h5app", "prod", "1.0.0").isNotEmpty() }

        val v2 = MppManifest("h5app", "prod", "2.0.0")
        OfflineTestEnv.publish(v2, OfflineTestEnv.zip(v2, "index.html" to "<p>2</p>".toByteArray()))
        // updateOfflinePackage replies only after the work is done, so the reply is read later.
        val updated = later("updateOfflinePackage", emptyMap())
        OfflineTestEnv.await { updated() != null }
        assertEquals(true, updated())
        assertTrue(dao.getSpecifiedModuleByVersion("h5app", "prod", "2.0.0").isNotEmpty())
    }

    @Test
    fun dartDecidesWhatAPageBridgeCallDoes() {
        val api = EchoApi()
        // EchoApi is exposed to the page's bridge under the namespace "XSTest".
        val page = XSWebView(HostActivity.start()).apply { initWebView(); addJavascriptObject(api, "XSTest") }
        fun js(method: String, data: String, then: String) {
            // answer must be set before the call, since the native handler reads it when the
            // plug-in asks.
            answer = then
            page.bridge().call(method, """{"data":"$data","_dscbstub":"cb"}""")
            idle()
        }

        // "intercept|" plus JSON answers the page's callback with Dart's JSON, and the native API
        // is not called.
        js("XSTest.echo", """{\"text\":\"hi\"}""", """intercept|{"code":0,"data":"from dart"}""")
        assertEquals("""cb({"code":0,"data":"from dart"}.data);delete window.cb""", page.lastJs())
        assertEquals(0, api.calls)
        // An intercepted call produces only the first notice, with no finish notice.
        assertTrue((told.single().second as Map<*, *>)["jsMessage"].toString().contains("\"method\":\"XSTest.echo\""))

        js("XSTest.echo", """{\"text\":\"hi\"}""", "continue")
        // With "continue", EchoApi runs and its text comes back JSON-encoded as "\"hi\"".
        assertEquals("""cb({"code":0,"data":"\"hi\""}.data);delete window.cb""", page.lastJs())

        js("XSTest.echo", """{\"text\":\"hi\"}""", """execute|{"method":"m","arg":"'a'"}""")
        assertEquals("window.flutterBridge.m('a');", page.lastJs())
        // The count is still 1 from the continue step, so "execute" runs the named function on
        // window.flutterBridge instead of the native API.
        assertEquals(1, api.calls)

        // a call no native API takes: the custom protocol runs it, any other goes back to Dart
        told.clear()
        js("setAppInfo", """{\"themeColor\":\"#00AA00\"}""", "continue")
        assertEquals("#00AA00", AppConfig.ThemeColors.themeColor)
        // setAppInfo sets the theme colour, and its callback gets an empty string.
        assertEquals("""cb({"code":0,"data":"\"\""}.data);delete window.cb""", page.lastJs())
        unhandled = """intercept|{"code":0,"data":"dart did it"}"""
        js("XSNone.call", "{}", "continue")
        // setAppInfo sends the invoked and finished notices; XSNone.call sends invoked, then
        // unhandled, then finished.
        assertEquals(listOf("onJsMethodInvoked", "onJsMethodInvokeFinished", "onJsMethodInvoked", "onUnhandledJsMethodInvoked", "onJsMethodInvokeFinished"), told.map { it.first })
        assertEquals("""cb({"code":0,"data":"dart did it"}.data);delete window.cb""", page.lastJs())
    }

    @Test
    fun resultsTheWebScreensPassOnReachThePluginListeners() {
        val seen = mutableListOf<String>()
        val engine = ReflectUtil.invokeGetFlutterEngineMethod(main, "getFlutterEngine") as FlutterEngine
        // The added plug-in registers its listeners once the engine attaches it to main.
        engine.plugins.add(object : FlutterPlugin, ActivityAware {
            override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
            override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
            override fun onAttachedToActivity(binding: ActivityPluginBinding) {
                binding.addActivityResultListener { code, result, data -> seen += "result $code $result ${data?.getStringExtra("v")}"; true }
                binding.addRequestPermissionsResultListener { code, names, grants -> seen += "permission $code ${names[0]} ${grants[0]}"; true }
            }
            override fun onDetachedFromActivity() {}
            override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}
            override fun onDetachedFromActivityForConfigChanges() {}
        })
        val page = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent(main, WebViewActivity::class.java).putExtra("key_url", "http://127.0.0.1:9/")).setup().get()
        val picker = Intent("pick.file")
        // A result and a permission answer given to the web page must be passed on to the
        // listeners on main's engine.
        page.startActivityForResult(picker, 41)
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("v", "file.txt"))
        page.onRequestPermissionsResult(42, arrayOf("android.permission.CAMERA"), intArrayOf(0))
        idle()
        // -1 is RESULT_OK and 0 is PERMISSION_GRANTED.
        assertEquals(listOf("result 41 -1 file.txt", "permission 42 android.permission.CAMERA 0"), seen)
    }

    private companion object {
        /**
         * The config the first test expects after opening a page with that test's arguments.
         */
        val WebViewPageConfig = WebViewActivity.PageConfig(false, true, "#FF0000", mapOf("k" to "v"), true)
    }
}
