/*
 * Tests XSWebView's JS bridge from the page's side. Each call goes through the page's _dsbridge
 * interface as a namespaced method name plus a JSON argument, with the params as a JSON string in
 * data and an optional callback name in _dscbstub. Methods that take a callback return an empty
 * string and answer by evaluating name({...}.data) in the page, while the others return the
 * envelope directly. The tests cover a registered API object, the codes of failed calls, the
 * built-in _dsb methods, native messages held until the page initialises, the monitor that can
 * intercept calls, and the JS alert and prompt dialogs.
 */
package com.ixmeto.webview

import android.webkit.JavascriptInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.ixmeto.library.view.HostActivity
import com.ixmeto.library.view.idle
import com.ixmeto.webview.annotation.ApiMethod
import com.ixmeto.webview.bridge.JsBridgeMonitor
import com.ixmeto.webview.bridge.JsMessage
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.callback.ResultListener
import com.tencent.smtt.export.external.interfaces.JsPromptResult
import lib.web.bridge.view.BaseWebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** A JS API object as the plug-ins register them. */
class EchoApi {
    /**
     * Counts how often echo's body ran, so the tests can prove that a failed or intercepted call
     * never reached it.
     */
    var calls = 0

    @JavascriptInterface
    fun echo(params: JsonObject, callback: ResultCallback<Any?>) {
        calls++
        callback.onResult(params.get("text").asString)
    }

    /**
     * The synchronous form: its return value comes back as the call's own result, and
     * hasNativeMethod reports it for type syn but not asyn.
     */
    @JavascriptInterface
    @ApiMethod
    fun version(params: JsonObject): String = "1.0"

    fun hidden() {}
}

@RunWith(RobolectricTestRunner::class)
class XSWebViewBridgeTest {
    private val activity = HostActivity.start()
    private val api = EchoApi()
    /**
     * The object is registered under the namespace XSTest, so the page names its methods as
     * XSTest.echo and so on.
     */
    private val webView = newWebView(activity).apply { addJavascriptObject(api, "XSTest") }

    private fun call(method: String, args: String) = webView.bridge().call(method, args)

    /** The BaseResult the page gets back for a failed call. */
    private fun failCode(ret: String) = JSONObject(JSONObject(ret).getString("data")).getInt("code")

    @After
    fun clearMonitor() = JsBridgeMonitor.instance.setMonitor(null)

    @Test
    fun pageCallsNativeApi() {
        // The result is JSON-encoded twice: echo's string hi becomes the data "\"hi\"". The page's
        // callback is deleted from window after it has been used.
        assertEquals("", call("XSTest.echo", """{"data":"{\"text\":\"hi\"}","_dscbstub":"cb"}"""))
        assertEquals("""cb({"code":0,"data":"\"hi\""}.data);delete window.cb""", webView.lastJs())
        assertEquals("""{"code":0,"data":"\"1.0\""}""", call("XSTest.version", "{}"))
    }

    @Test
    fun failedCallsAnswerWithTheirCodes() {
        // An unknown namespace gives -2, and the page's cb1 is still answered with the same
        // envelope that the call returned.
        val unknownNamespace = call("Nope.echo", """{"data":"{}","_dscbstub":"cb1"}""")
        assertEquals(-2, failCode(unknownNamespace))
        assertEquals("cb1($unknownNamespace.data);delete window.cb1", webView.lastJs())
        // An unknown method and a method without the annotation both give -3, and unparsable data
        // gives -1. The counter stays at 0, so echo never ran.
        assertEquals(-3, failCode(call("XSTest.missing", """{"data":"{}"}""")))
        assertEquals(-3, failCode(call("XSTest.hidden", """{"data":"{}"}""")))
        assertEquals(-1, failCode(call("XSTest.echo", """{"data":"not json"}""")))
        assertEquals(0, api.calls)
    }

    @Test
    fun dsbCalls() {
        // hasNativeMethod checks the type as well as the name: echo counts as asyn, version only
        // as syn, and hidden is not found even for type all.
        assertEquals("""{"code":0,"data":true}""", call("_dsb.hasNativeMethod", """{"data":{"name":"XSTest.echo","type":"asyn"}}"""))
        assertEquals("""{"code":0,"data":false}""", call("_dsb.hasNativeMethod", """{"data":{"name":"XSTest.version","type":"asyn"}}"""))
        assertEquals("""{"code":0,"data":true}""", call("_dsb.hasNativeMethod", """{"data":{"name":"XSTest.version","type":"syn"}}"""))
        assertEquals("""{"code":0,"data":false}""", call("_dsb.hasNativeMethod", """{"data":{"name":"XSTest.hidden","type":"all"}}"""))

        call("_dsb.disableJavascriptDialogBlock", """{"data":{"disable":true}}""")
        assertFalse(webView.ready)

        // The close listener returns true, and closePage then finishes the hosting activity.
        webView.setJavascriptCloseWindowListener { true }
        call("_dsb.closePage", """{"data":{}}""")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nativeCallsPage() {
        val results = mutableListOf<String>()
        webView.loadUrl("http://localhost/index.html")
        webView.sendNativeMessage("onShow", arrayOf("a"), object : ResultListener<String> {
            override fun onResult(result: String) {
                results += result
            }
        })
        // Until the page calls dsinit, the native message is held back, so no script calling
        // _handleMessageFromNative has been evaluated.
        assertFalse(webView.lastJs().orEmpty().contains("_handleMessageFromNative"))

        call("_dsb.dsinit", """{"data":{}}""")
        // dsinit sends the held message with callbackId 1, the first id, and the args array is
        // encoded as a JSON string in data.
        assertEquals("""window._handleMessageFromNative({"method":"onShow","callbackId":1,"data":"[\"a\"]"})""", webView.lastJs())

        // A returnValue with complete true answers callback 1; a second one for the same id is
        // ignored, so the listener sees shown only once.
        call("_dsb.returnValue", """{"data":{"id":1,"complete":true,"data":"shown"}}""")
        call("_dsb.returnValue", """{"data":{"id":1,"complete":true,"data":"again"}}""")
        assertEquals(listOf("shown"), results)
    }

    @Test
    fun monitorInterceptsOrLetsThrough() {
        val seen = mutableListOf<JsMessage>()
        var answer = "intercept"
        // The listener sees each call before it runs. It records the message, sets blockState and
        // blockArg, and passes answer back. With intercept, the page is answered with blockArg and
        // echo is not called; with continue, the call goes through to echo.
        JsBridgeMonitor.instance.setMonitor(object : JsBridgeMonitor.InvokeListener() {
            override fun onInvokeStart(message: JsMessage, webView: BaseWebView?, callback: JsBridgeMonitor.ResultCallback) {
                assertSame(this@XSWebViewBridgeTest.webView, webView)
                seen += message
                message.blockState = answer
                message.blockArg = """{"code":0,"data":"blocked"}"""
                callback.onResult(answer, message)
            }

            override fun onInvokedFinished(message: JsMessage, webView: BaseWebView?) {}
            override fun onUnhandledJsMethodInvoked(message: JsMessage, webView: BaseWebView?, callback: JsBridgeMonitor.ResultCallback) {}
        })

        call("XSTest.echo", """{"data":"{\"text\":\"hi\"}","_dscbstub":"cb"}""")
        // The message's guid is the call's _dscbstub, and its method is the full namespaced name.
        assertEquals("cb", seen.single().guid)
        assertEquals("XSTest.echo", seen.single().method)
        assertEquals("""cb({"code":0,"data":"blocked"}.data);delete window.cb""", webView.lastJs())
        assertEquals(0, api.calls)

        answer = "continue"
        call("XSTest.echo", """{"data":"{\"text\":\"hi\"}","_dscbstub":"cb2"}""")
        assertEquals(1, api.calls)
        assertEquals("""cb2({"code":0,"data":"\"hi\""}.data);delete window.cb2""", webView.lastJs())
    }

    @Test
    fun jsDialogsShowAndAnswer() {
        var alertConfirmed = false
        // The alert is shown as an AlertDialog with the message text, and its positive button
        // confirms the JsResult.
        webView.webChromeClient.onJsAlert(webView, "http://localhost/", "saved", object : com.tencent.smtt.export.external.interfaces.JsResult {
            override fun confirm() { alertConfirmed = true }
            override fun cancel() {}
        })
        idle()
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("saved", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(alertConfirmed)

        var prompted: String? = null
        // The prompt is pre-filled with Li, so pressing the positive button with the field
        // untouched confirms with Li.
        webView.webChromeClient.onJsPrompt(webView, "http://localhost/", "name?", "Li", object : JsPromptResult {
            override fun confirm(result: String) { prompted = result }
            override fun confirm() {}
            override fun cancel() {}
        })
        idle()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Li", prompted)
    }
}
