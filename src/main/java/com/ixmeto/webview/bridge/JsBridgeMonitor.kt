/*
 * Holds one shared registry for the host's web bridge callbacks: a lifecycle listener and an
 * invoke listener. Each is set through an overload of setMonitor and can be read from outside but
 * not assigned directly. The invoke callbacks receive the JsMessage, a web view that may be null,
 * and a ResultCallback that sends a named result back.
 */
package com.ixmeto.webview.bridge

import android.content.Intent
import lib.web.bridge.view.BaseWebView
import org.json.JSONException

/**
 * 外部调用者可以通过这个类注册WebView需要的各种回调
 */
class JsBridgeMonitor {
    companion object {
        /**
         * Built on first access under a lock, so threads racing on that first read all get the
         * same object.
         */
        val instance: JsBridgeMonitor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { JsBridgeMonitor() }

    }

    /**
     * Passed into invoke hooks so a handler can report a named result for the message it was
     * given.
     */
    interface ResultCallback {

        /**
         * 信息的回调
         */
        fun onResult(name: String, message: JsMessage)
    }

    /**
     * The unhandled-method hook may throw JSONException.
     */
    abstract class InvokeListener {
        /**
         * 在执行一个js方法时触发
         */
        abstract fun onInvokeStart(
            message: JsMessage,
            webView: BaseWebView?,
            callback: ResultCallback,
        )

        /**
         * 在执行一个js方法结束后触发
         */
        abstract fun onInvokedFinished(message: JsMessage, webView: BaseWebView?)

        /**
         * 在执行一个没有注册的js方法时触发
         */
        @Throws(JSONException::class)
        abstract fun onUnhandledJsMethodInvoked(
            message: JsMessage,
            webView: BaseWebView?,
            callback: ResultCallback,
        )
    }

    /**
     * The setter is private, so the only way to assign this is through setMonitor.
     */
    var lifecycleListener: LifecycleListener? = null
        private set

    var invokeListener: InvokeListener? = null
        private set

    /**
     * Takes a non-null listener, so this overload cannot clear the lifecycle listener.
     */
    fun setMonitor(monitor: LifecycleListener) {
        lifecycleListener = monitor
    }

    /**
     * Accepts null, which clears the invoke listener.
     */
    fun setMonitor(monitor: InvokeListener?) {
        invokeListener = monitor
    }

    abstract class LifecycleListener {
        /**
         * 生命周期的回调
         */
        abstract fun onCreate()

        /**
         * 生命周期的回调
         */
        abstract fun onStart()

        /**
         * 生命周期的回调
         */
        abstract fun onResume()

        /**
         * 生命周期的回调
         */
        abstract fun onPause()

        /**
         * 生命周期的回调
         */
        abstract fun onStop()

        /**
         * 生命周期的回调
         */
        abstract fun onDestroy()

        /**
         * 生命周期的回调
         */
        abstract fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

        /**
         * 生命周期的回调
         */
        abstract fun onBackPressed()
    }
}
