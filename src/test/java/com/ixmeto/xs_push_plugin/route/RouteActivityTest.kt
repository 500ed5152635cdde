/*
 * Launches RouteActivity as a vendor notification click would: with a Getui notification message
 * and the msgId, pushType and payload extras. It checks that the screen finishes at once, passes
 * the click to Dart and reports it as a message event.
 */
package com.ixmeto.xs_push_plugin.route

import android.content.Intent
import com.igexin.sdk.message.GTNotificationMessage
import com.ixmeto.xs_push_plugin.PushDart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RouteActivityTest {

    @Test
    fun vendorNotificationClickIsReportedAndGoesToDart() {
        val push = PushDart()
        val payload = """{"page":"/tasks/9"}"""
        val intent = Intent(RuntimeEnvironment.getApplication(), RouteActivity::class.java)
            .putExtra("ROUTE_KEY", GTNotificationMessage().apply { taskId = "task-4" })
            .putExtra("msgId", 77L).putExtra("pushType", 3).putExtra("payload", payload)

        val activity = Robolectric.buildActivity(RouteActivity::class.java, intent).create().get()
        // The Dart call and the report are only visible after the main looper is idled.
        push.idle()

        assertTrue(activity.isFinishing)
        // Fields the message lacks arrive as null, and the extras are passed on with their own
        // types, so 77 stays a Long.
        val click = mapOf(
            "taskId" to "task-4", "messageId" to null, "title" to null, "content" to null,
            "msgId" to 77L, "pushType" to 3, "payload" to payload
        )
        assertEquals(listOf("onNotificationClicked" to click), push.calls)
        val (path, body) = push.report()
        assertEquals("/report/message/event", path)
        assertEquals(
            "mc 1 77 task-4 dev-1",
            listOf("action", "pushType", "msgId", "taskId", "deviceId").joinToString(" ") { body.get(it).toString() }
        )
        push.close()
    }
}
