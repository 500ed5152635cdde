/*
 * Turns push SDK events into MethodChannel calls to Dart. Each public method names its Dart method
 * and builds plain arguments (strings, numbers, booleans and maps) that Flutter's standard codec
 * carries. send then makes the call on the main thread.
 */
package push.plugin.core

import android.content.Context
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import io.flutter.plugin.common.MethodChannel
import lib.common.core.util.MainThreadUtil

/** Forwards the push events to Dart, on the main thread, over the push plug-in's channel. */
class PushEventDispatcher private constructor() {

    companion object {
        val instance = PushEventDispatcher()
    }

    /** Set by the push plug-in; events are dropped while it is null. */
    var channel: MethodChannel? = null

    fun onReceiveClientId(clientId: String) = send("onReceiveClientId", clientId)

    /**
     * The payload bytes are decoded as UTF-8, as Kotlin's String(ByteArray) does.
     */
    fun onReceiveMessageData(context: Context, msg: GTTransmitMessage) = send(
        "onReceiveMessageData",
        mapOf("taskId" to msg.taskId, "messageId" to msg.messageId, "payload" to String(msg.payload))
    )

    fun onNotificationArrived(msg: GTNotificationMessage?) = send("onNotificationArrived", toMap(msg))

    /** A click on a Getui notification (msg only) or on a vendor one (RouteActivity: all values). */
    fun onNotificationClicked(
        msg: GTNotificationMessage?,
        msgId: Long? = null,
        pushType: Int? = null,
        payload: String? = null
    ) = send("onNotificationClicked", toMap(msg) + mapOf("msgId" to msgId, "pushType" to pushType, "payload" to payload))

    fun onReceiveOnlineState(online: Boolean) = send("onReceiveOnlineState", online)

    /**
     * Only the action goes to Dart; a null message sends null.
     */
    fun onReceiveCommandResult(cmdMessage: GTCmdMessage?) = send("onReceiveCommandResult", cmdMessage?.action)

    fun onReceiveServicePid(pid: Int) = send("onReceiveServicePid", pid)

    /**
     * A null msg still yields the four keys, all null; onNotificationClicked adds msgId, pushType
     * and payload, seven keys in all.
     */
    private fun toMap(msg: GTNotificationMessage?): Map<String, Any?> = mapOf(
        "taskId" to msg?.taskId, "messageId" to msg?.messageId, "title" to msg?.title, "content" to msg?.content
    )

    /**
     * Flutter's channels must be called on the main thread; channel is read only when the block
     * runs.
     */
    private fun send(method: String, arguments: Any?) =
        MainThreadUtil.runOnUiThread { channel?.invokeMethod(method, arguments) }
}
