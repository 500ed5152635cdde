/*
 * Checks reports the push plug-in sends to its server: an unbind request coming from Dart, and a
 * message event whose device ID falls back to the Android ID.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.provider.Settings
import com.igexin.sdk.message.GTNotificationMessage
import com.ixmeto.xs_push_plugin.PushDart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventReporterTest {

    @Test
    fun unbindIsReported() {
        val push = PushDart()
        // The unbind arguments are joined with the configured device and push app IDs into one
        // report on the unbind URL.
        push.dart.invokeMethod(PushDart.CHANNEL, "unbindUser", mapOf("userId" to "u-1", "bizType" to "wms", "token" to "tk-1"), null)
        push.idle()

        val (path, body) = push.report()
        assertEquals("/report/device/unbind", path)
        assertEquals(
            "dev-1 app-1 u-1 wms tk-1",
            listOf("deviceId", "pushAppId", "userId", "bizType", "token").joinToString(" ") { body.getString(it) }
        )
        push.close()
    }

    @Test
    fun withoutDeviceIdMessageEventsCarryTheAndroidId() {
        val push = PushDart(deviceId = "")
        // The Android ID is set before the service is created and the message arrives, so the
        // report has it to use.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val service = Robolectric.buildService(XsIntentService::class.java).create().get()
        service.onNotificationMessageArrived(service, GTNotificationMessage().apply { taskId = "task-9" })

        assertEquals("a1b2c3", push.report().second.getString("deviceId"))
        push.close()
    }
}
