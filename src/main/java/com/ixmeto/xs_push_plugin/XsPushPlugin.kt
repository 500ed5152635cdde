/*
 * Bridges the Flutter "xs_push_plugin" method channel to the push SDK. On attach the channel is
 * handed to PushEventDispatcher so push events reach Dart, and on detach it is taken back. "init"
 * copies the device id, the settings and the report URLs into the shared Config object and only
 * then initializes PushManager with the service classes. "unbindUser" passes its arguments on to
 * EventReporter.
 */
package com.ixmeto.xs_push_plugin

import android.content.Context
import com.igexin.sdk.PushManager
import com.igexin.sdk.Tag
import com.ixmeto.xs_push_plugin.vendor.EventReporter
import com.ixmeto.xs_push_plugin.vendor.XsIntentService
import com.ixmeto.xs_push_plugin.vendor.XsPushService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import push.plugin.core.PushEventDispatcher
import push.plugin.core.config.Config

/**
 * Push: its channel carries the push events to Dart; "init" takes [Config] and starts the push SDK,
 * "unbindUser" reports the user's unbind.
 */
class XsPushPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        // The application context, not an activity, so it outlives any screen; this is the context
        // PushManager receives.
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "xs_push_plugin")
        channel.setMethodCallHandler(this)
        // PushEventDispatcher is a single shared instance, so only the channel of the engine
        // attached last receives events.
        PushEventDispatcher.instance.channel = channel
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "unbindUser") {
            // The arguments are passed on as they arrive, so any of them may be null; success is
            // sent as soon as reportDeviceUnbind returns.
            EventReporter.reportDeviceUnbind(call.argument("userId"), call.argument("bizType"), call.argument("token"))
            return result.success(null)
        }
        if (call.method != "init") return result.notImplemented()
        // A missing settings map becomes empty, so the strings fall back to empty, userId, bizType
        // and token to null, and tags to none.
        val settings: Map<String, Any?> = call.argument("settings") ?: emptyMap()
        Config.deviceId = call.argument("deviceId") ?: ""
        Config.settings = Config.Settings(
            pushAppId = settings["pushAppId"] as String? ?: "",
            appVersion = settings["appVersion"] as String? ?: "",
            userId = settings["userId"] as String?,
            bizType = settings["bizType"] as String?,
            token = settings["token"] as String?,
            alias = settings["alias"] as String? ?: "",
            tags = (settings["tags"] as List<*>? ?: emptyList<Any>()).map { Tag().apply { name = it as String } }.toTypedArray()
        )
        Config.deviceReportUrl = call.argument("deviceReportUrl") ?: ""
        Config.deviceBindUrl = call.argument("deviceBindUrl") ?: ""
        Config.deviceUnbindUrl = call.argument("deviceUnbindUrl") ?: ""
        Config.messageEventUrl = call.argument("messageEventUrl") ?: ""
        PushManager.getInstance().initialize(context, XsPushService::class.java)
        PushManager.getInstance().registerPushIntentService(context, XsIntentService::class.java)
        result.success(null)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // Clearing the dispatcher's channel stops events from being sent to an engine that has
        // detached.
        channel.setMethodCallHandler(null)
        PushEventDispatcher.instance.channel = null
    }
}
