/*
 * Before a test can read any report, the constructor has sent init over the channel and idled the
 * main looper, so the plug-in is configured by the time it returns. Later Dart calls need idle()
 * too before their effects show. Reports come off the server one request at a time in arrival
 * order. Every test must call close() to stop the server.
 */
package com.ixmeto.xs_push_plugin

import android.os.Looper.getMainLooper
import com.ixmeto.swms.MainActivity
import io.flutter.embedding.android.DartPlayer
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * Starts the app and plays its Dart side on the push channel: "init" sends a Config whose report
 * URLs point at a loopback server; [calls] keeps what the push plug-in sends to Dart.
 */
class PushDart(settings: Map<String, Any?> = SETTINGS, deviceId: String = "dev-1") {
    /**
     * Started at construction so its URLs exist before the init config is built.
     */
    val server = MockWebServer().apply { start() }
    val calls = ArrayList<Pair<String, Any?>>()
    val dart: DartPlayer

    init {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        dart = DartPlayer(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get())
        dart.setMethodCallHandler(CHANNEL) { call, result ->
            calls.add(call.method to call.arguments)
            // Every call is answered with success(null), so the plug-in never sees an error from
            // Dart.
            result.success(null)
        }
        val config = mapOf(
            "deviceId" to deviceId, "settings" to settings,
            "deviceReportUrl" to url("/report/device"), "deviceBindUrl" to url("/report/device/bind"),
            "deviceUnbindUrl" to url("/report/device/unbind"), "messageEventUrl" to url("/report/message/event")
        )
        dart.invokeMethod(CHANNEL, "init", config, null)
        idle()
    }

    private fun url(path: String) = server.url(path).toString()

    fun idle() = shadowOf(getMainLooper()).idle()

    /** The next report the server got: its path and JSON body. */
    fun report(): Pair<String, JSONObject> {
        // Waits up to 10 s for the next request and throws if none arrives.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        return request.path!! to JSONObject(request.body.readUtf8())
    }

    /** The next [n] reports, by path. */
    fun reports(n: Int): Map<String, JSONObject> = List(n) { report() }.toMap()

    fun close() = server.shutdown()

    companion object {
        const val CHANNEL = "xs_push_plugin"
        val SETTINGS = mapOf(
            "pushAppId" to "app-1", "appVersion" to "2.4.0", "userId" to "u-1", "bizType" to "wms",
            "token" to "tk-1", "alias" to "alias-1", "tags" to listOf("north", "night")
        )
    }
}
