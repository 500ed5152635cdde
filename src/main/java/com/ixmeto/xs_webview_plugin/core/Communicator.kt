/*
 * Binds the plug-in to its three MethodChannels. FlutterCall.setup answers each Dart call by using
 * reflection to find the @FlutterMethod method of the given API whose name matches the call. It
 * invokes that method with the arguments wrapped in a CommandParams and a callback that completes
 * the Dart call. NativeCall sends page-back events and JS messages to Dart. FlutterCallback.setup
 * routes Dart's answers, each tagged with the randomId it was asked with, to an InterceptorApi.
 */
package com.ixmeto.xs_webview_plugin.core

import android.app.Activity
import com.ixmeto.webview.activity.WebViewActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.lang.reflect.InvocationTargetException

/**
 * The plug-in's channels with Dart: Dart calls the @FlutterMethod methods on "xs_webview_plugin",
 * the native side calls Dart on "xs_webview_plugin/native", and Dart answers intercepted JS calls
 * on "xs_webview_plugin/callback".
 */
class Communicator {
    /**
     * These names must match the ones the Dart side opens exactly, or calls in either direction
     * find no handler.
     */
    companion object {
        const val CHANNEL = "xs_webview_plugin"
        const val NATIVE_CHANNEL = "xs_webview_plugin/native"
        const val CALLBACK_CHANNEL = "xs_webview_plugin/callback"
    }

    /**
     * getTopActivity may return null, so callers must check before using an activity.
     */
    interface PluginApi {
        fun getTopActivity(): Activity?
        fun navigateToHomePage(page: Int)
        fun navigateToPdfPage(url: String)
        fun navigateToWebViewPage(url: String, pageConfig: WebViewActivity.PageConfig, result: (String) -> Unit)
    }

    /**
     * One method per answer Dart can send back; the result string may be null.
     */
    interface InterceptorApi {
        fun onJsMethodInvoked(randomId: String, result: String?)
        fun onJsMethodInvokeFinished(randomId: String, result: String?)
        fun onUnhandledJsMethodInvoked(randomId: String, result: String?)
    }

    interface FlutterMethodApi {
        fun navigateToFlutterPage(params: CommandParams, callback: InvokeCallback<Any>)
        fun setAppInfo(params: CommandParams, callback: InvokeCallback<Any>)
        fun navigateToWebViewPage(params: CommandParams, callback: InvokeCallback<Any>)
        fun finishWithParams(params: CommandParams, callback: InvokeCallback<Any>)
        fun finish(params: CommandParams, callback: InvokeCallback<Any>)
        fun setUserInfo(params: CommandParams, callback: InvokeCallback<Any>)
        fun setBaseUrlForRequestProtocol(params: CommandParams, callback: InvokeCallback<Any>)
        fun showDialog(params: CommandParams, callback: InvokeCallback<Any>)
        fun showUpdateDialog(params: CommandParams, callback: InvokeCallback<Any>)
        fun updateOfflinePackage(params: CommandParams, callback: InvokeCallback<Any>)
        fun initOfflinePackage(params: CommandParams, callback: InvokeCallback<Any>)
        fun showLoading(params: CommandParams, callback: InvokeCallback<Any>)
        fun dismissLoading(params: CommandParams, callback: InvokeCallback<Any>)
        fun navigateToHomePage(params: CommandParams, callback: InvokeCallback<Any>)
        fun navigateToPdfPage(params: CommandParams, callback: InvokeCallback<Any>)
    }

    /** The arguments of a call: a missing or null value gives the default. */
    class CommandParams(private val args: Map<*, *>?) {
        /**
         * The cast is unchecked under erasure, so a stored value of another type passes here and
         * fails only where the caller uses it as T.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> getValue(key: String, default: T): T = args?.get(key) as T? ?: default
    }

    /**
     * There is no error method: failures reach Dart as exceptions thrown from the API method.
     */
    interface InvokeCallback<T> {
        fun success(value: T)
    }

    /** Dart -> native: a call runs the @FlutterMethod method of that name. */
    class FlutterCall {
        fun setup(messenger: BinaryMessenger, api: FlutterMethodApi) {
            MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
                val method = api.javaClass.methods.firstOrNull {
                    it.name == call.method && it.isAnnotationPresent(FlutterMethod::class.java)
                } ?: return@setMethodCallHandler result.notImplemented()
                // Flutter's Result takes one reply per call, so success must be called at most
                // once; until it is, the Dart future stays pending.
                val callback = object : InvokeCallback<Any> {
                    override fun success(value: Any) = result.success(value)
                }
                try {
                    // A null argument gives a CommandParams whose every lookup returns its
                    // default.
                    method.invoke(api, CommandParams(call.arguments as Map<*, *>?), callback)
                } catch (e: InvocationTargetException) {
                    // Only exceptions thrown inside the API method land here; each is unwrapped
                    // from the reflection wrapper and sent as an error with its text.
                    result.error("error", e.targetException.toString(), null)
                }
            }
        }
    }

    /** Native -> Dart. */
    class NativeCall(messenger: BinaryMessenger) {
        private val channel = MethodChannel(messenger, NATIVE_CHANNEL)

        fun onFlutterPageBack(params: String?) = channel.invokeMethod("onFlutterPageBack", params)

        /** Asks Dart about a JS call; Dart answers on the callback channel with the same randomId. */
        fun invoke(method: String, randomId: String, jsMessage: String) =
            channel.invokeMethod(method, mapOf("randomId" to randomId, "jsMessage" to jsMessage))
    }

    /** Dart's answers to the JS calls it was asked about: {randomId, result}. */
    class FlutterCallback {
        fun setup(messenger: BinaryMessenger, api: InterceptorApi) {
            MethodChannel(messenger, CALLBACK_CHANNEL).setMethodCallHandler { call, result ->
                val randomId = call.argument<String>("randomId") ?: ""
                val answer = call.argument<String>("result")
                when (call.method) {
                    "onJsMethodInvoked" -> api.onJsMethodInvoked(randomId, answer)
                    "onJsMethodInvokeFinished" -> api.onJsMethodInvokeFinished(randomId, answer)
                    "onUnhandledJsMethodInvoked" -> api.onUnhandledJsMethodInvoked(randomId, answer)
                    else -> return@setMethodCallHandler result.notImplemented()
                }
                // Known methods are acknowledged with null once the API returns; unknown ones have
                // already answered notImplemented.
                result.success(null)
            }
        }
    }
}
