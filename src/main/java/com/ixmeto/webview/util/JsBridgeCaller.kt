/*
 * Runs calls on the page's window.flutterBridge object inside a BaseWebView. On KitKat and later
 * it uses the callback form of executeJavascript and logs the value the script returns. On older
 * versions it runs the script without a callback.
 */
package com.ixmeto.webview.util

import android.os.Build
import lib.web.bridge.view.BaseWebView
import lib.common.core.util.LogUtil

object JsBridgeCaller {
    /**
     * 刷新
     */
    fun reloadPage(view: BaseWebView) = with(view) {
        // Fixed script with no arguments; reloadPage must exist on window.flutterBridge in the
        // page.
        val jsMethod = "window.flutterBridge.reloadPage();"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            executeJavascript(jsMethod) { value: String -> LogUtil.d("执行js方法：refresh， callback result: $value") }
        } else {
            executeJavascript(jsMethod)
        }
    }

    /**
     * 执行js方法
     */
    fun callJs(view: BaseWebView, method: String, arg: String? = null) = with(view) {
        // arg is inserted as-is, so it must already be a valid JS expression. For example,
        // callJs(v, "onShow", "{\"a\":1}") runs window.flutterBridge.onShow({"a":1}); and a null
        // arg gives onShow();
        val jsMethod = "window.flutterBridge.$method(${arg ?: ""});"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            executeJavascript(jsMethod) { value: String -> LogUtil.d("执行js方法：$method, callback result: $value") }
        } else {
            executeJavascript(jsMethod)
        }
    }
}
