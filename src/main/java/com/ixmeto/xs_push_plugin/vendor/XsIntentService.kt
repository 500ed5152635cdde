/*
 * Receives the push SDK's callbacks as a GTIntentService, forwards each callback except onCreate
 * to PushEventDispatcher, and does extra work for some of them. A new client id leads to a device
 * report, an optional account bind, alias and tag binding, and a stored copy in preferences.
 * Arriving messages are reported as message events, and command results are routed by action code
 * to CommandResultHandler. Identity and binding inputs are read from Config.settings, so they must
 * be set before the client id arrives to take effect here.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.Context
import android.util.Log
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import com.ixmeto.xs_webview_plugin.util.PreferenceUtils
import org.json.JSONObject
import push.plugin.core.PushEventDispatcher
import push.plugin.core.config.Config
import push.plugin.core.util.CommandResultHandler
import lib.common.core.util.LogUtil as LogUtils

class XsIntentService : GTIntentService() {

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * The device report is sent on every client-id callback, whether or not user data is set.
     */
    override fun onReceiveClientId(context: Context?, clientid: String) {
        Log.d("XS_PUSH_TAG", "onReceiveClientId -> clientid = $clientid")
        PushEventDispatcher.instance.onReceiveClientId(clientid)
        // 把个推用户的clientId上报到平台侧
        EventReporter.reportDevice(context, clientid)
        if (Config.settings.userId != null &&
            Config.settings.bizType != null &&
            Config.settings.token != null
        ) {
            LogUtils.d("onReceiveClientId => 用户信息不为空，绑定用户")
            EventReporter.reportDeviceBind()
        }
        // 绑定别名
        if (Config.settings.alias.isNotBlank()) {
            LogUtils.d("onReceiveClientId => alias不为空，绑定别名: " + Config.settings.alias)
            PushManager.getInstance().bindAlias(context, Config.settings.alias, System.currentTimeMillis().toString())
        }
        // 绑定标签
        if (Config.settings.tags.isNotEmpty()) {
            // tagStr only feeds the log; a null tag appends the text null, so tags A and null give
            // "A, null, ".
            var tagStr = ""
            for (tag in Config.settings.tags) {
                tagStr += tag?.name + ", "
            }
            LogUtils.d("onReceiveClientId => tag不为空，绑定标签, $tagStr")
            PushManager.getInstance().setTag(context, Config.settings.tags, System.currentTimeMillis().toString())
        }
        // 判断clientId是否需要更新，需要的话则更新下
        val key_push_client_id = "flutter.key_push_client_id"
        // Writes only when the stored value differs from the new id.
        if (PreferenceUtils.getString(key_push_client_id) != clientid) {
            PreferenceUtils.putStringImmediately(key_push_client_id, clientid)
        }
    }

    /**
     * 接收透传消息(消息体)
     */
    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
        // msgId stays 0 when msg is null, when the payload is not JSON, or when it has no msgId
        // key, since optLong returns 0 for a missing key.
        var msgId = 0L
        msg?.let {
            val payload = String(it.payload)
            Log.d("XS_PUSH_TAG", "onReceiveMessageData -> msg = $payload")
            // context!! throws NullPointerException if the SDK passes a null context.
            PushEventDispatcher.instance.onReceiveMessageData(context!!, it)
            try {
                val retJson = JSONObject(payload)
                msgId = retJson.optLong("msgId")
            } catch (ex: Exception) {
                LogUtils.e("onReceiveMessageData : parse error")
            }
        }
        val taskId = msg?.taskId ?: ""
        // Reported even when msg is null, in which case msgId is 0 and taskId is empty.
        EventReporter.reportMessageEvent(
            applicationContext,
            "ma",
            2, // 透传消息
            msgId,
            taskId,
            System.currentTimeMillis()
        )
    }

    /**
     * 接收通知消息
     */
    override fun onNotificationMessageArrived(context: Context?, msg: GTNotificationMessage?) {
        Log.d("XS_PUSH_TAG", "onNotificationMessageArrived -> msg = $msg")
        PushEventDispatcher.instance.onNotificationArrived(msg)
        // 上报消息日志
        val taskId = msg?.taskId ?: ""
        // Notification arrivals always report msgId 0; only taskId identifies the message.
        EventReporter.reportMessageEvent(
            applicationContext,
            "ma",
            1, // 通知消息
            0,
            taskId,
            System.currentTimeMillis()
        )
    }

    /**
     * 个推消息-消息点击
     */
    override fun onNotificationMessageClicked(context: Context?, msg: GTNotificationMessage?) {
        Log.d("XS_PUSH_TAG", "onNotificationMessageClicked -> msg = $msg")
        // Clicks here are forwarded without any EventReporter call, unlike RouteActivity, which
        // reports mc before forwarding.
        PushEventDispatcher.instance.onNotificationClicked(msg)
    }

    override fun onReceiveOnlineState(context: Context?, online: Boolean) {
        Log.d("XS_PUSH_TAG", "onReceiveOnlineState -> online = $online")
        PushEventDispatcher.instance.onReceiveOnlineState(online)
    }

    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
        Log.d("XS_PUSH_TAG", "onReceiveCommandResult -> cmdMessage = $cmdMessage")
        PushEventDispatcher.instance.onReceiveCommandResult(cmdMessage)
        // The dispatcher has already been given the message, even a null one, before this return.
        if (cmdMessage == null) {
            return
        }
        // Each action code assumes the matching subclass, so a different subclass under that code
        // would throw ClassCastException; other codes are ignored.
        when (cmdMessage.action) {
            10009 -> { // 设置标签结果
                CommandResultHandler.handleSetTagResult(this, cmdMessage as SetTagCmdMessage)
            }
            10010 -> { // 绑定别名结果
                CommandResultHandler.handleBindAliasResult(this, cmdMessage as BindAliasCmdMessage)
            }
            10011 -> { // 解绑别名结果
                CommandResultHandler.handleUnbindAliasResult(this, cmdMessage as UnBindAliasCmdMessage)
            }
            10006 -> { // 第三方回执
                CommandResultHandler.handleFeedbackResult(cmdMessage as FeedbackCmdMessage)
            }
        }
    }

    override fun onReceiveServicePid(context: Context?, pid: Int) {
        Log.d("XS_PUSH_TAG", "onReceiveServicePid -> pid = $pid")
        PushEventDispatcher.instance.onReceiveServicePid(pid)
    }
}
