/*
 * Forwards JS bridge events from the web view layer to FlutterBridge. Each event gets a new
 * FlutterCallbackHandler that holds its webView and result callback, and Flutter's reply comes
 * back through that handler. Unhandled JS methods go first to SimpleJsProtocolHandler with the top
 * activity, and reach Flutter only when it declines them. A Flutter reply may start with a
 * "state|arg" prefix, which is written onto the JsMessage before the handler picks between
 * returning the result and calling a JS method.
 */
package com.ixmeto.xs_webview_plugin.core

import com.ixmeto.webview.bridge.JsBridgeMonitor
import com.ixmeto.webview.bridge.JsMessage
import com.ixmeto.webview.util.JsBridgeCaller
import lib.common.core.util.LogUtil
import lib.web.bridge.view.BaseWebView
import org.json.JSONObject

class SimpleJsBridgeMonitor: JsBridgeMonitor.InvokeListener() {
    override fun onInvokeStart(
        jsMessage: JsMessage,
        webView: BaseWebView?,
        callback: JsBridgeMonitor.ResultCallback
    ) {
        LogUtil.log("插件开始调用，jsMessage = $jsMessage")
        // The requestId goes along with the message so FlutterBridge can match Flutter's reply to
        // this call.
        FlutterBridge.instance().onJsMethodInvoked(jsMessage.requestId, jsMessage,
            FlutterCallbackHandler(webView, callback))
    }

    override fun onInvokedFinished(jsMessage: JsMessage, webView: BaseWebView?) {
        // There is no result callback here, so a reply on this path can only update block state or
        // run an "execute" JS call.
        FlutterBridge.instance().onJsMethodInvokeFinished(jsMessage.requestId, jsMessage,
            FlutterCallbackHandler(webView, null))
    }

    override fun onUnhandledJsMethodInvoked(
        jsMessage: JsMessage,
        webView: BaseWebView?,
        callback: JsBridgeMonitor.ResultCallback
    ) {
        // True means the method was handled natively, and the JS side then receives an empty
        // result.
        if (SimpleJsProtocolHandler.getInstance().handle(FlutterLifeCycle.get().topActivity(), jsMessage, webView, callback)) {
            callback.onResult("", jsMessage) //直接就onResult回调了
        } else {
            FlutterBridge.instance().onUnhandledJsMethodInvoked(
                jsMessage.requestId, jsMessage,
                FlutterCallbackHandler(webView, callback)
            )
        }
    }

    /**
     * Either field may be null. A null callback turns the non-"execute" branch into a no-op.
     */
    private class FlutterCallbackHandler(
        private val webView: BaseWebView?,
        private val callback: JsBridgeMonitor.ResultCallback?
    ): FlutterBridge.FlutterCallback {
        override fun onGetFlutterResult(result: String, jsMessage: JsMessage) {
            LogUtil.log("插件拿到回调，flutter层返回的数据result = $result, jsMessage = $jsMessage")
            applyBlockState(result, jsMessage)
            // In the "execute" case the result is not returned through callback. Instead, the JS
            // method named in blockArg is called, and nothing is called when webView is null.
            if (jsMessage.blockState == "execute") {
                // blockArg为包含method和arg的json，据此调用js方法
                val params = jsMessage.blockArg
                try {
                    // A parse failure is caught and logged below. optString yields an empty string
                    // for a missing "method" or "arg".
                    val jsonObject = JSONObject(params)
                    if (webView != null) JsBridgeCaller.callJs(webView, jsonObject.optString("method"), jsonObject.optString("arg"))
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtil.logError("onGetFlutterResult: errors occurred while parse params, block state is 'execute'. e = ${e.message}")
                }
            } else {
                callback?.onResult(result, jsMessage)
            }
        }

        private fun applyBlockState(result: String, jsMessage: JsMessage) {
            // Only these three prefixes change state, and any other result leaves blockState and
            // blockArg untouched. The prefix test is loose, so "continueX" becomes blockState
            // "continueX". Example: "execute|{\"method\":\"a\"}" gives blockState "execute" and
            // blockArg "{\"method\":\"a\"}".
            if (result.startsWith("intercept") || result.startsWith("continue") || result.startsWith("execute")) {
                // The split happens at the first "|", so any later "|" characters stay in
                // blockArg.
                val splitRet = result.indexOf("|")
                if (splitRet != -1) {
                    jsMessage.blockState = result.substring(0, splitRet)
                    jsMessage.blockArg = result.substring(splitRet + 1, result.length)
                } else {
                    // Without a "|", the whole result becomes the state and blockArg keeps its
                    // previous value.
                    jsMessage.blockState = result
                }
            }
        }
    }

}
