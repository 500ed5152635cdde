/*
 * Starts XsPushService on a main looper that only advances when the test idles it, and checks the
 * timing of its HeyTap work. It counts polls by log lines that begin "XsPushService regId: ". With
 * HeyTap installed but holding no register id, the first poll comes exactly one second after
 * start. Once an id exists, the notification permission is asked for exactly two seconds after
 * that poll.
 */
package com.ixmeto.xs_push_plugin.vendor

import android.content.pm.PackageInfo
import android.os.Looper.getMainLooper
import com.heytap.msp.push.HeytapPushManager
import lib.common.core.util.LogUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The test plays HeyTap's push service: it is installed and hands out a register id late. */
@RunWith(RobolectricTestRunner::class)
class XsPushServiceTest {

    @Test
    fun startPollsHeytapRegisterIdThenAsksForNotificationPermission() {
        val app = RuntimeEnvironment.getApplication()
        // Registering this package is what lets the service treat HeyTap as present.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.heytap.mcs" })
        // With no register id at first, the first poll finds nothing.
        HeytapPushManager.setRegisterID(null)
        val asked = HeytapPushManager.getNotificationPermissionRequests()
        fun polls() = LogUtil.queryLogs("XsPushService regId: ").size
        // Taking a baseline keeps log lines left by earlier tests out of the count.
        val polled = polls()
        val looper = shadowOf(getMainLooper())

        val service = Robolectric.buildService(XsPushService::class.java).create().startCommand(0, 1)
        // The 999 ms and 1 ms split pins the first poll to exactly 1000 ms.
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(polled, polls())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(polled + 1, polls())

        HeytapPushManager.setRegisterID("heytap-reg-1")
        looper.idleFor(Duration.ofMillis(1999))
        assertEquals(asked, HeytapPushManager.getNotificationPermissionRequests())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(asked + 1, HeytapPushManager.getNotificationPermissionRequests())

        // Exactly one more poll happens in the following ten seconds.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(polled + 2, polls())
        service.destroy()
    }
}
