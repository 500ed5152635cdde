/*
 * Keeps one FlutterEngine and reaches Dart through the XsWebviewPlugin registered on it. The three
 * JS-call methods share ask, which stores the callback in the plug-in under randomId before
 * sending the message. That lets Dart's answer on the callback channel be matched back to it. With
 * no engine or plug-in, nothing is sent and the callback is never called.
 */
package com.ixmeto.xs_webview_plugin.core

import com.ixmeto.webview.bridge.JsMessage
import com.ixmeto.xs_webview_plugin.XsWebviewPlugin
import io.flutter.embedding.engine.FlutterEngine

/** Native -> Dart through the plug-in of the engine last set (the top Flutter page's). */
class FlutterBridge private constructor() {
    /**
     * Replaced by each setFlutterEngine; null before the first call.
     */
    private var flutterEngine: FlutterEngine? = null

    companion object {
        private val INSTANCE = FlutterBridge()

        fun instance(): FlutterBridge = INSTANCE
    }

    interface FlutterCallback {
        fun onGetFlutterResult(result: String, jsMessage: JsMessage)
    }

    fun setFlutterEngine(engine: FlutterEngine) {
        flutterEngine = engine
    }

    /**
     * Looked up by class in the engine's plugin registry, where GeneratedPluginRegistrant adds it.
     */
    fun plugin(): XsWebviewPlugin? = flutterEngine?.plugins?.get(XsWebviewPlugin::class.java) as XsWebviewPlugin?

    /** A page opened for Flutter closed, with the params it finished with (null if none). */
    fun onFlutterPageBack(params: String?) {
        plugin()?.nativeCall?.onFlutterPageBack(params)
    }

    fun onJsMethodInvoked(randomId: String, jsMessage: JsMessage, callback: FlutterCallback) =
        ask("onJsMethodInvoked", randomId, jsMessage, callback)

    fun onJsMethodInvokeFinished(randomId: String, jsMessage: JsMessage, callback: FlutterCallback) =
        ask("onJsMethodInvokeFinished", randomId, jsMessage, callback)

    fun onUnhandledJsMethodInvoked(randomId: String, jsMessage: JsMessage, callback: FlutterCallback) =
        ask("onUnhandledJsMethodInvoked", randomId, jsMessage, callback)

    private fun ask(method: String, randomId: String, jsMessage: JsMessage, callback: FlutterCallback) {
        val plugin = plugin() ?: return
        plugin.registerFlutterCallback(randomId, jsMessage, callback)
        plugin.nativeCall.invoke(method, randomId, jsMessage.message)
    }
}
