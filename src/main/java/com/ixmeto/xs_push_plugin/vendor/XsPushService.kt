/*
 * Extends the SDK's PushService to start Heytap push on each start command and, where push is
 * supported, to poll for its register id before requesting notification permission.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import com.heytap.msp.push.HeytapPushManager
import com.igexin.sdk.PushService
import lib.common.core.util.LogUtil as LogUtils

open class XsPushService: PushService() {

    companion object {
        /**
         * One Handler is shared by all instances and the static poller, bound to the Looper of the
         * thread that first loads the class; onDestroy clears everything queued on it.
         */
        private val handler = Handler()
    }

    private val pollTask: Runnable = RegIdPoller()

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // oppo add
        HeytapPushManager.init(applicationContext, false)
        LogUtils.d("HeytapPushManager.isSupportPush(): " + HeytapPushManager.isSupportPush())
        // 支持推送时，1s后再执行
        if (HeytapPushManager.isSupportPush()) {
            handler.postDelayed(pollTask, 1000)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    // ------------ oppo--------------
    protected class RegIdPoller: Runnable {
        override fun run() {
            val regIdStr = HeytapPushManager.getRegisterID()
            LogUtils.d("XsPushService regId: $regIdStr")
            // An empty id means another try in 2 s; the loop ends only once an id appears or
            // onDestroy clears the handler.
            if (TextUtils.isEmpty(regIdStr)) {
                // 尚未获取到regId，2s后重试
                handler.postDelayed(this, 2000)
            } else {
                HeytapPushManager.requestNotificationPermission()
            }
        }
    }
}
