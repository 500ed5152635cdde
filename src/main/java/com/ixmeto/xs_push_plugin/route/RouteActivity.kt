/*
 * Handles a tap routed from a push notification: it reads the message and ids from the launching
 * intent, reports the click, hands it to the dispatcher and closes.
 */
package com.ixmeto.xs_push_plugin.route

import android.app.Activity
import android.os.Bundle
import com.igexin.sdk.message.GTNotificationMessage
import com.ixmeto.xs_push_plugin.vendor.EventReporter
import push.plugin.core.PushEventDispatcher
import lib.common.core.util.LogUtil as LogUtils

/**
 * 完成功能：获取个推消息体，上报点击事件并转发消息
 */
class RouteActivity : Activity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleRouteIntent()
        // Finishing right after handling means the activity shows nothing and stays on no back
        // stack.
        finish()
    }

    private fun handleRouteIntent() {
        //  获取个推消息体
        val message = intent.getSerializableExtra("ROUTE_KEY")
        // Any other extra type becomes null, so taskId falls back to an empty string and the
        // dispatcher gets a null message; missing ids default to 0.
        val msg = if (message is GTNotificationMessage) message else null
        val msgId = intent.getLongExtra("msgId", 0)
        val pushType = intent.getIntExtra("pushType", 0)
        val payload = intent.getStringExtra("payload")
        LogUtils.e(" msgId = $msgId, pushType = $pushType, payload = $payload")

        val taskId = msg?.taskId ?: ""
        // 上报消息点击事件
        EventReporter.reportMessageEvent(
            applicationContext,
            "mc",
            1,
            msgId,
            taskId,
            System.currentTimeMillis()
        )
        // 转发给flutter层
        PushEventDispatcher.instance.onNotificationClicked(msg, msgId, pushType, payload)
    }
}
