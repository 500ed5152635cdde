/*
 * Checks what the intent service does with each SDK callback. It forwards the callback to Dart on
 * the push channel and posts device and message reports to PushDart's server. For a client ID it
 * also passes the alias and tags to PushManager and stores the ID. Each test gets a fresh
 * PushDart, initialised before the service is built, and its server is closed afterwards.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.os.Build
import com.igexin.sdk.PushManager
import com.igexin.sdk.message.BindAliasCmdMessage
import com.igexin.sdk.message.FeedbackCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.igexin.sdk.message.SetTagCmdMessage
import com.igexin.sdk.message.UnBindAliasCmdMessage
import com.ixmeto.xs_push_plugin.PushDart
import lib.common.core.util.LogUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tests play the Getui SDK: they call the intent service's callbacks as the SDK does. */
@RunWith(RobolectricTestRunner::class)
class XsIntentServiceTest {
    /**
     * Created before service, so the plug-in is configured by the time the callbacks arrive.
     */
    private val push = PushDart()
    private val service = Robolectric.buildService(XsIntentService::class.java).create().get()

    @After
    fun stop() = push.close()

    /**
     * Joins the named JSON fields with spaces, so one string comparison checks a whole report.
     */
    private fun JSONObject.fields(vararg names: String) = names.joinToString(" ") { get(it).toString() }

    @Test
    fun clientIdGoesToDartThePlatformAndTheSdkAndIsStored() {
        val app = RuntimeEnvironment.getApplication()
        // Collects every service the app started, reading until nextStartedService returns null.
        val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }
        assertTrue(XsPushService::class.java.name in started.toList())
        // The SDK is set to deliver its callbacks to XsIntentService.
        assertEquals(XsIntentService::class.java, PushManager.getInstance().intentService)

        service.onReceiveClientId(service, "cid-1")
        push.idle()

        assertEquals(listOf("onReceiveClientId" to "cid-1"), push.calls)
        // A client ID leads to two reports, device and bind; they are read by path, so either may
        // arrive first.
        val reports = push.reports(2)
        // mfToken is expected as the literal unknow; the other fields come from the init config
        // and Build.
        assertEquals(
            "dev-1 app-1 android cid-1 unknow ${Build.BRAND} ${Build.MODEL} on 2.4.0 ${Build.VERSION.SDK_INT}",
            reports.getValue("/report/device").fields(
                "deviceId", "pushAppId", "platform", "clientId", "mfToken", "mf", "model", "notifySwitch",
                "appVersion", "osVersion"
            )
        )
        assertEquals(
            "dev-1 app-1 u-1 wms tk-1",
            reports.getValue("/report/device/bind").fields("deviceId", "pushAppId", "userId", "bizType", "token")
        )
        // The alias and tags from the init settings reach the SDK once the client ID is known.
        assertEquals("alias-1", PushManager.getInstance().alias)
        assertEquals(listOf("north", "night"), PushManager.getInstance().tags.map { it.name })
        // The ID is kept in the preferences file shared with Flutter, under a key with the
        // flutter. prefix.
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", 0)
        assertEquals("cid-1", prefs.getString("flutter.key_push_client_id", null))
    }

    @Test
    fun passThroughMessageGoesToDartAndIsReportedArrived() {
        val payload = """{"msgId":42,"page":"/wave/7"}"""
        // The payload arrives as bytes, and Dart is expected to receive the same text as a string.
        service.onReceiveMessageData(service, GTTransmitMessage().apply {
            taskId = "task-2"; messageId = "m-2"; this.payload = payload.toByteArray()
        })
        push.idle()

        val data = mapOf("taskId" to "task-2", "messageId" to "m-2", "payload" to payload)
        assertEquals(listOf("onReceiveMessageData" to data), push.calls)
        val (path, body) = push.report()
        assertEquals("/report/message/event", path)
        // msgId 42 is read from the payload's own msgId, and a pass-through message reports
        // pushType 2.
        assertEquals("ma 2 42 task-2 dev-1", body.fields("action", "pushType", "msgId", "taskId", "deviceId"))
    }

    @Test
    fun notificationArrivalAndClickGoToDartAndArrivalIsReported() {
        val msg = GTNotificationMessage().apply {
            taskId = "task-3"; messageId = "m-3"; title = "Wave 7"; content = "Pick now"
        }
        service.onNotificationMessageArrived(service, msg)
        service.onNotificationMessageClicked(service, msg)
        push.idle()

        val fields = mapOf("taskId" to "task-3", "messageId" to "m-3", "title" to "Wave 7", "content" to "Pick now")
        // A click adds msgId, pushType and payload, all null when no such extras exist.
        val click = fields + mapOf("msgId" to null, "pushType" to null, "payload" to null)
        assertEquals(listOf("onNotificationArrived" to fields, "onNotificationClicked" to click), push.calls)
        val (path, body) = push.report()
        assertEquals("/report/message/event", path)
        // Arrival is reported with pushType 1, and msgId is 0 when no value is given.
        assertEquals("ma 1 0 task-3", body.fields("action", "pushType", "msgId", "taskId"))
    }

    @Test
    fun stateServicePidAndCommandResultsGoToDartAndResultsAreLogged() {
        service.onReceiveOnlineState(service, true)
        service.onReceiveServicePid(service, 4242)
        service.onReceiveCommandResult(service, SetTagCmdMessage("sn-t", "0", 10009))
        service.onReceiveCommandResult(service, BindAliasCmdMessage("sn-a", "0", 10010))
        service.onReceiveCommandResult(service, UnBindAliasCmdMessage("sn-u", "30001", 10011))
        service.onReceiveCommandResult(service, FeedbackCmdMessage().apply {
            action = 10006; taskId = "task-5"; actionId = "60001"; result = "ok"
        })
        push.idle()

        // Each command result reaches Dart as its action number only, in the order received.
        assertEquals(
            listOf(
                "onReceiveOnlineState" to true, "onReceiveServicePid" to 4242, "onReceiveCommandResult" to 10009,
                "onReceiveCommandResult" to 10010, "onReceiveCommandResult" to 10011, "onReceiveCommandResult" to 10006
            ),
            push.calls
        )
        // The log is shared across tests, so only the last four entries matching " result: " are
        // compared.
        assertEquals(
            listOf(
                "setTag result: code = 0, sn = sn-t",
                "bindAlias result: code = 0, sn = sn-a",
                "unbindAlias result: code = 30001, sn = sn-u",
                "feedback result: result = ok, taskId = task-5, actionId = 60001"
            ),
            LogUtil.queryLogs(" result: ").map { it.message }.takeLast(4)
        )
    }
}
