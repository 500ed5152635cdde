/*
 * Tests how XSWebView loads pages and how its web-view client behaves. The checks cover the load
 * listener's events and their order, the script injected once a page finishes, the VConsole script
 * after a load with X5 switched on, the close URL, and offline files served with CORS headers. The
 * view is built on a MutableContextWrapper over the activity, so these paths see the same context
 * chain as pooled views.
 */
package com.ixmeto.webview

import android.content.MutableContextWrapper
import android.webkit.MimeTypeMap
import com.ixmeto.library.view.HostActivity
import com.ixmeto.library.view.idle
import com.ixmeto.webview.callback.UrlMapper
import com.ixmeto.webview.callback.WebLoadListener
import com.tencent.smtt.export.external.interfaces.WebResourceError
import lib.common.core.util.KvStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class XSWebViewLoadTest {
    private val activity = HostActivity.start()

    /** Built as the pool builds them: on a context wrapper whose base is the activity. */
    private val webView = newWebView(MutableContextWrapper(activity))

    @Test
    fun loadReportsStartProgressFinishAndErrors() {
        KvStore.init(activity)
        val events = mutableListOf<String>()
        webView.setOnLoadListener(object : WebLoadListener {
            override fun onLoadStart(url: String) { events += "start $url" }
            override fun onProgress(progress: Int) { events += "$progress" }
            override fun onLoadFinish(url: String) { events += "finish $url" }
            override fun onLoadError(message: String) { events += "error $message" }
        })
        val url = "http://localhost/index.html"
        // The shadow is told to run the client callbacks of a successful load, so loadUrl drives
        // start, progress and finish without a network.
        webView.sys().performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(url)
        idle()
        // Progress 10 comes before start, then 40, 80 and 100 come before finish; the list fixes
        // that exact order.
        assertEquals(listOf("10", "start $url", "40", "80", "100", "finish $url"), events)
        // Once the page has finished, the last script evaluated defines window.deviceInfo,
        // beginning with the status bar height.
        assertTrue(webView.lastJs()!!.startsWith("window.deviceInfo = {\"statusBarHeight\":"))

        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a request that is not for the main frame, here an image, is not reported.
        // Only the main-frame error reaches onLoadError, with the error's description as its
        // message.
        webView.webViewClient.onReceivedError(webView, request("http://localhost/logo.png", false), error)
        webView.webViewClient.onReceivedError(webView, request(url), error)
        assertEquals(listOf("error net::ERR_NAME_NOT_RESOLVED"), events.filter { it.startsWith("error") })
    }

    @Test
    fun debugPagesGetVConsole() {
        KvStore.init(activity)
        // X5 is switched on before this load, and the load then evaluates a script that mentions
        // VConsole.
        WebViewInitializer.setX5Enabled(true)
        webView.sys().performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl("http://localhost/index.html")
        idle()
        assertTrue(webView.lastJs()!!.contains("VConsole"))
        // The first script's completion callback is fired by hand. Only then is new VConsole()
        // evaluated, so the console is created after its script has run.
        webView.sys().lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertEquals("new VConsole();", webView.lastJs())
    }

    @Test
    fun closeUrlClosesTheActivity() {
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, "app://closeWebView"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineFilesAreServedWithCors() {
        val file = File(activity.cacheDir, "app.js").apply { writeText("console.log(1)") }
        webView.setOfflineFindResListener(object : UrlMapper {
            // The mapper returns a local path for URLs ending in /app.js and null for anything
            // else. For a null mapping, shouldInterceptRequest returns null, as the other.js
            // request below shows.
            override fun map(url: String) = if (url.endsWith("/app.js")) file.path else null
        })
        // the device's MIME table
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("js", "text/javascript")
        // The response carries the file's text, the MIME type looked up from the js extension,
        // status 200, and Access-Control-Allow-Origin set to *.
        val served = webView.webViewClient.shouldInterceptRequest(webView, request("http://localhost/app.js"))
        assertEquals("console.log(1)", served.data.reader().readText())
        assertEquals("text/javascript", served.mimeType)
        assertEquals(200, served.statusCode)
        assertEquals("*", served.responseHeaders["Access-Control-Allow-Origin"])
        assertNull(webView.webViewClient.shouldInterceptRequest(webView, request("http://localhost/other.js")))
    }
}
