/*
 * Builds maps of device, binding and message-event fields and posts each one to its Config URL
 * through HttpUtils. Device and account identity come from Config, so callers supply only the
 * client id, the unbind credentials or the event details.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.Context
import android.os.Build
import android.provider.Settings
import push.plugin.core.config.Config
import push.plugin.core.util.HttpUtils
import lib.common.core.util.LogUtil as LogUtils
import push.plugin.core.util.NotificationUtils
import java.util.HashMap

/**
 * 行为事件上报
 */
object EventReporter {

    /**
     * 上报clientId
     */
    fun reportDevice(context: Context?, clientId: String) {
        LogUtils.d("EventReporter, 准备调用report/device")
        val body: MutableMap<String, Any> = HashMap()
        body["deviceId"] = Config.deviceId
        body["pushAppId"] = Config.settings.pushAppId
        body["platform"] = "android"
        // A blank client id is left out of the body rather than sent empty.
        if (clientId.isNotBlank()) {
            body["clientId"] = clientId
        }
        body["mfToken"] = "unknow"
        body["mf"] = Build.BRAND
        body["model"] = Build.MODEL
        // Sent as the string on or off, read at report time.
        body["notifySwitch"] =
            if (NotificationUtils.isNotificationEnabled(context)) "on" else "off"
        body["appVersion"] = Config.settings.appVersion
        // The API level as text, for example 33 becomes "33".
        body["osVersion"] = Build.VERSION.SDK_INT.toString()
        HttpUtils.post(Config.deviceReportUrl, body)
    }

    /**
     * 上报用户绑定行为
     * deviceId, pushAppId, userId, bizType, token
     */
    fun reportDeviceBind() {
        LogUtils.d("EventReporter, 准备调用report/device/bind")
        val userId: String? = Config.settings.userId
        val bizType: String? = Config.settings.bizType
        val token: String? = Config.settings.token
        // Without all three values nothing is posted; the error log is the only trace.
        if (userId == null || bizType == null || token == null) {
            LogUtils.e("bindUser: userId，bizType，token cannot be null!!!")
            return
        }
        val body: MutableMap<String, Any> = HashMap()
        body["deviceId"] = Config.deviceId
        body["pushAppId"] = Config.settings.pushAppId
        body["userId"] = userId
        body["bizType"] = bizType
        body["token"] = token
        HttpUtils.post(Config.deviceBindUrl, body)
    }

    /**
     * 上报用户解绑行为
     */
    fun reportDeviceUnbind(userId: String?, bizType: String?, token: String?) {
        LogUtils.d("EventReporter, 准备调用report/device/unbind")
        // Same guard as for binding, but here the values come from the caller, not from
        // Config.settings.
        if (userId == null || bizType == null || token == null) {
            LogUtils.e("unbindUser: userId，bizType，token cannot be null!!!")
            return
        }
        val body: MutableMap<String, Any> = HashMap()
        body["deviceId"] = Config.deviceId
        body["pushAppId"] = Config.settings.pushAppId
        body["userId"] = userId
        body["bizType"] = bizType
        body["token"] = token
        HttpUtils.post(Config.deviceUnbindUrl, body)
    }

    /**
     * 消息事件上报
     */
    fun reportMessageEvent(
        context: Context,
        action: String,
        pushType: Int,
        msgId: Long,
        taskId: String,
        timestamp: Long
    ) {
        LogUtils.d("EventReporter, 准备调用report/message/event")
        val body: MutableMap<String, Any> = HashMap()
        body["action"] = action
        // 当DeviceId为空时，使用AndroidId
        val deviceId: String = if (Config.deviceId.isBlank())
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) else
            Config.deviceId
        body["deviceId"] = deviceId
        body["taskId"] = taskId
        // msgId and timestamp stay Long and pushType stays Int in the map; how they are encoded is
        // up to HttpUtils.post.
        body["msgId"] = msgId
        body["timestamp"] = timestamp
        body["pushType"] = pushType
        HttpUtils.post(Config.messageEventUrl, body)
    }
}
