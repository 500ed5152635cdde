/*
 * Creates the scan platform view for Flutter and relays its results to Dart over an event channel.
 * create reads five Double sizing values from the creation map, registers itself as the stream
 * handler, and keeps the view it builds. As that view's scan callback, it receives each analysis
 * result. A non-empty result stops analysis and draws the boxes; a single barcode is also sent
 * automatically, while several show the hint and wait for a tap. Cancelling the stream disposes
 * the view.
 */
package com.ixmeto.hanzoscanplugin.core.scan

import android.content.Context
import android.os.Handler
import android.view.View

import app.scanplugin.ScanPlugin

import com.ixmeto.hanzoscanplugin.core.util.ScanLogger

import com.google.mlkit.vision.barcode.common.Barcode
import com.king.mlkit.vision.camera.AnalyzeResult
import com.king.mlkit.vision.camera.CameraScan

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ScanViewFactory(
    private val binaryMessenger: BinaryMessenger,
    private val plugin: ScanPlugin
) : PlatformViewFactory(StandardMessageCodec.INSTANCE), CameraScan.OnScanResultCallback<List<Barcode>>,
    EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null
    private lateinit var eventChannel: EventChannel
    private var scanView: ScanPlatformView? = null
    override fun create(context: Context?, viewId: Int, args: Any?): PlatformView {
        // args must be a map holding these keys with Double values; a missing key or another
        // number type makes the cast throw.
        val createParams = args as HashMap<String, Any>
        // Each create re-registers this channel and replaces scanView, so results and cancellation
        // affect only the latest view.
        eventChannel = EventChannel(binaryMessenger, "com.ixmeto.scan.callback")
        eventChannel.setStreamHandler(this)
        val leftMargin = createParams["leftMargin"] as Double
        val topMargin = createParams["topMargin"] as Double
        val devicePixelRatio = createParams["devicePixelRatio"] as Double
        val widgetWidth = createParams["widgetWidth"] as Double
        val widgetHeight = createParams["widgetHeight"] as Double
        scanView =
            ScanPlatformView(
                plugin,
                binaryMessenger,
                this,
                leftMargin = leftMargin,
                topMargin = topMargin,
                devicePixelRatio = devicePixelRatio,
                widgetWidth = widgetWidth,
                widgetHeight = widgetHeight
            )
        return scanView!!
    }

    override fun onCancel(arguments: Any?) {
        scanView?.dispose()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Until Dart listens, eventSink is null and every result sent through it is dropped.
        eventSink = events
    }


    override fun onScanResultCallback(result: AnalyzeResult<List<Barcode>>) {
        if (result.result.isEmpty()) {
            ScanLogger.log("未获取到识别结果")
            return
        }
        // Analysis stops before the boxes are drawn, and it stays stopped until Dart sends
        // continueScan.
        scanView?.setScanning(false)
        scanView?.showScanResults(result) { text ->
            eventSink?.success(text)
        }
        val hintView = scanView?.getHintView()
        hintView?.visibility =
            if (result.result.size == 1) View.GONE else View.VISIBLE
        if (result.result.size == 1) {
            // Runs on a Handler bound to the calling thread's Looper, 200 ms later; with several
            // results nothing is sent until a box is tapped.
            Handler().postDelayed({ sendFirstResult(result) }, 200)
        }
    }

    private fun sendFirstResult(result: AnalyzeResult<List<Barcode>>) {
        val first = result.result.first()
        eventSink?.success(first.rawValue)
    }
}
