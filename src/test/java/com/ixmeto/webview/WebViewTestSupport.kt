package com.ixmeto.webview

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import com.ixmeto.library.view.HostActivity
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import org.robolectric.Shadows.shadowOf

/** The system WebView X5 falls back to here (a ShadowWebView: JS interfaces, last script run). */
fun XSWebView.sys() = shadowOf(view as android.webkit.WebView)

/** The page's side of the bridge: the `_dsbridge` object and the last script run in the page. */
fun XSWebView.bridge() = sys().getJavascriptInterface("_dsbridge") as XSWebView.InnerJavascriptInterface

fun XSWebView.lastJs(): String? = sys().lastEvaluatedJavascript

/** X5 checks for a network before it talks to its servers: tests give it none. */
fun noNetwork(context: Context) =
    shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

fun newWebView(context: Context = HostActivity.start()): XSWebView {
    noNetwork(context)
    return XSWebView(context).apply { initWebView() }
}

/** A GET request of the page, as the web view hands it to its client. */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
