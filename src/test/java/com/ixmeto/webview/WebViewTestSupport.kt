/*
 * Helpers shared by the web-view tests. They reach the system WebView shadow behind an XSWebView,
 * build pages with no network and no bridge monitor, attach plug-ins found through ServiceLoader,
 * and play the page's side of the JS bridge. callApi and answer work as a pair: callApi calls a
 * native method under a fresh callback name, and answer waits until the page's last script calls
 * that name and then unpacks the result. The remaining helpers fake input from the user or the web
 * view: refused permissions and GET requests.
 */
package com.ixmeto.webview

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import com.ixmeto.library.view.HostActivity
import com.ixmeto.library.view.idle
import com.ixmeto.webview.bridge.JsBridgeMonitor
import com.ixmeto.webview.plugin.Plugin
import com.ixmeto.webview.plugin.PluginHost
import java.util.ServiceLoader
import lib.common.core.base.BaseActivity
import org.json.JSONObject
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import org.robolectric.Shadows.shadowOf

/** The system WebView X5 falls back to here (a ShadowWebView: JS interfaces, last script run). */
fun XSWebView.sys() = shadowOf(view as android.webkit.WebView)

/** The page's side of the bridge: the `_dsbridge` object and the last script run in the page. */
fun XSWebView.bridge() = sys().getJavascriptInterface("_dsbridge") as XSWebView.InnerJavascriptInterface

/**
 * The last script evaluated in the page, or null if none has run yet.
 */
fun XSWebView.lastJs(): String? = sys().lastEvaluatedJavascript

/** X5 checks for a network before it talks to its servers: tests give it none. */
fun noNetwork(context: Context) =
    shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

/** A page on its own: without the JS monitor an app start (the web-view plug-in) leaves set. */
fun newWebView(context: Context = HostActivity.start()): XSWebView {
    noNetwork(context)
    JsBridgeMonitor.instance.setMonitor(null as JsBridgeMonitor.InvokeListener?)
    return XSWebView(context).apply { initWebView() }
}

/** A page in [activity] with the JS APIs attached as the web screens attach them (META-INF/services). */
fun pageWithPlugins(activity: BaseActivity): XSWebView = newWebView(activity).also { webView ->
    val host = object : PluginHost {
        override fun provideWebView() = webView
        override fun provideActivity() = activity
    }
    // Each Plugin listed under META-INF/services is attached and sees this page and activity
    // through the host.
    ServiceLoader.load(Plugin::class.java).forEach { it.attach(host) }
}

/**
 * A single counter for the whole test run, so callback names never repeat within it. Only this
 * file can change it, and nothing resets it.
 */
private var callbacks = 0

/** The page calls [method] with [params] (a JSON object); returns the name of its callback. */
fun XSWebView.callApi(method: String, params: String): String =
    "cb${++callbacks}".also { bridge().call(method, JSONObject().put("data", params).put("_dscbstub", it).toString()) }

/** The BaseResult (message, status, code, data) that reached the page's [callback], waiting up to 10 s. */
fun XSWebView.answer(callback: String): JSONObject {
    val end = System.currentTimeMillis() + 10_000
    // Only the last evaluated script is kept, so a later answer to another callback would hide
    // this one; only the most recent call can be awaited.
    while (lastJs()?.startsWith("$callback(") != true) {
        idle()
        // check throws IllegalStateException naming the callback once 10 s have passed.
        check(System.currentTimeMillis() < end) { "no answer to $callback" }
        Thread.sleep(5)
    }
    // The script looks like cb1({...}.data);delete window.cb1. The text between the first "(" and
    // ".data);" is the envelope, whose data field is itself a JSON string holding the BaseResult,
    // so it is parsed twice.
    return JSONObject(JSONObject(lastJs()!!.substringAfter("(").substringBefore(".data);")).getString("data"))
}

/** The user refuses the permissions [activity] asked for last; returns them. */
fun refusePermissions(activity: Activity): List<String> = shadowOf(activity).lastRequestedPermission.run {
    // Every requested permission is answered with -1, the denied value, by calling the activity's
    // own result handler directly.
    activity.onRequestPermissionsResult(requestCode, requestedPermissions, IntArray(requestedPermissions.size) { -1 })
    requestedPermissions.toList()
}

/** A GET request of the page, as the web view hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    // A plain GET with no headers, no redirect and no gesture; only the URL and the main-frame
    // flag vary.
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
