/*
 * Runs a few page calls natively instead of asking Dart. When the message's method is in PROTOCOL
 * and the plug-in is reachable, the page's data becomes CommandParams and the same-named
 * FlutterMethodDispatcher method is invoked by reflection. Otherwise handle returns false.
 */
package com.ixmeto.xs_webview_plugin.core

import android.app.Activity
import com.ixmeto.webview.bridge.JsBridgeMonitor
import com.ixmeto.webview.bridge.JsMessage
import lib.web.bridge.view.BaseWebView

/**
 * The JS custom protocol: a page's call of one of these FlutterMethodDispatcher methods is run
 * natively, with the call's data as the parameters.
 */
class SimpleJsProtocolHandler private constructor() {
    companion object {
        /**
         * Each name must be a public FlutterMethodDispatcher method taking (CommandParams,
         * InvokeCallback), or getMethod throws.
         */
        private val PROTOCOL = setOf("setAppInfo", "navigateToWebViewPage", "finishWithParams", "finish")
        private val INSTANCE = SimpleJsProtocolHandler()

        fun getInstance(): SimpleJsProtocolHandler = INSTANCE
    }

    /** True when the message named a protocol method and it ran; the caller answers the page. */
    fun handle(activity: Activity?, jsMessage: JsMessage, webView: BaseWebView?, callback: JsBridgeMonitor.ResultCallback): Boolean {
        val plugin = FlutterBridge.instance().plugin()
        if (jsMessage.method !in PROTOCOL || plugin == null) return false
        val data = jsMessage.dataFromH5
        val params = Communicator.CommandParams(data.keys().asSequence().associateWith { data.get(it) })
        // An exception from the method comes out wrapped in InvocationTargetException and is not
        // caught here.
        FlutterMethodDispatcher::class.java.getMethod(jsMessage.method, Communicator.CommandParams::class.java,
            Communicator.InvokeCallback::class.java).invoke(FlutterMethodDispatcher.construct(plugin), params,
            object : Communicator.InvokeCallback<Any> {
                // Whatever the method passes back is dropped.
                override fun success(value: Any) {}
            })
        return true
    }
}
