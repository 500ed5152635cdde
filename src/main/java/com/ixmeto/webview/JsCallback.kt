/*
 * Delivers one asynchronous native result to a page's JavaScript callback. The data is wrapped as
 * {"code":0,"data":...}, the named global function is called with its data field, and since
 * onResult always passes completed, that global is then deleted.
 */
package com.ixmeto.webview

import com.ixmeto.webview.callback.ResultCallback
import org.json.JSONObject

class JsCallback(private val callbackName: String?, private val view: XSWebView) :
    ResultCallback<Any?> {

    override fun onResult(data: Any?) {
        evaluateResult(data, true)
    }

    private fun evaluateResult(data: Any?, completed: Boolean) {
        try {
            val obj = JSONObject()
            obj.put("code", 0)
            obj.put("data", data)
            // With a null callback name nothing is evaluated.
            if (callbackName != null) {
                var js = String.format("%s(%s.data);", callbackName, obj.toString())
                if (completed) {
                    js += ("delete window." + callbackName)
                }
                view.evaluateJavascript(js, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
