/*
 * Hosts a native barcode scanner inside a Flutter widget. getView inflates the layout once, builds
 * the camera scan pipeline, and starts it when permission allows. Scan results go to the
 * scanCallback supplied by the creator, which can then call setScanning and showScanResults to
 * stop analysis and draw a red, tappable box over each barcode in the captured bitmap. Torch and
 * pause/resume commands arrive over the method channel registered at construction. mCameraScan is
 * lateinit, so dispose, setScanning and the four known channel commands throw if they run before
 * getView has called setupCamera.
 */
package com.ixmeto.hanzoscanplugin.core.scan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import app.scanplugin.R
import app.scanplugin.ScanPlugin

import com.king.mlkit.vision.barcode.analyze.BarcodeScanningAnalyzer
import com.ixmeto.hanzoscanplugin.core.util.PermissionUtils
import com.ixmeto.hanzoscanplugin.core.util.ScanLogger
import com.ixmeto.hanzoscanplugin.core.view.PositionedImageView

import com.google.mlkit.vision.barcode.common.Barcode
import com.king.mlkit.vision.camera.AnalyzeResult
import com.king.mlkit.vision.camera.BaseCameraScan
import com.king.mlkit.vision.camera.CameraScan
import com.king.mlkit.vision.camera.config.AspectRatioCameraConfig

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * Gets its camera, lifecycle owner and screen width from plugin.activity, which must be an
 * Activity that is also a LifecycleOwner. Otherwise the casts in setupCamera and
 * checkPermissionAndStart throw.
 */
class ScanPlatformView(
    private val plugin: ScanPlugin,
    private val binaryMessenger: BinaryMessenger,
    private val scanCallback: CameraScan.OnScanResultCallback<List<Barcode>>,
    leftMargin: Double,
    topMargin: Double,
    private val devicePixelRatio: Double,
    widgetWidth: Double,
    private val widgetHeight: Double
) :
    PlatformView, MethodChannel.MethodCallHandler {

    /**
     * Cached inflated layout; getView returns it on later calls, so inflation and camera setup
     * happen only on the first call.
     */
    private var rootView: View? = null
    private lateinit var previewView: PreviewView
    private lateinit var mCameraScan: CameraScan<List<Barcode>>
    /**
     * Overlay that holds the captured frame and the result boxes; setScanning(true) hides it and
     * showScanResults makes it visible.
     */
    private var multiResultLayout: RelativeLayout? = null
    private var selectResultImage: PositionedImageView? = null
    private var hintView: TextView? = null

    /**
     * Width in pixels of the default display, read once at construction, used to center the scaled
     * bitmap horizontally when placing result boxes.
     */
    private val screenWidth: Int
    private val methodChannel: MethodChannel

    init {
        // The handler is registered here, before getView, but each recognized command needs
        // mCameraScan, which only exists after getView has run.
        methodChannel = MethodChannel(binaryMessenger, "com.ixmeto.scan.methodInvoke")
        methodChannel.setMethodCallHandler(this)
        with(getActivityContext().applicationContext) {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            screenWidth = display.width
        }
    }

    override fun getView(): View? {
        ScanLogger.log("调用getView，view = ${this.rootView}")
        if (this.rootView != null) return rootView
        val layout = R.layout.layout_flutter_scan
        val inflatedView = LayoutInflater.from(getActivityContext()).inflate(layout, null)
        this.rootView = inflatedView

        previewView = inflatedView.findViewById(R.id.previewView)
        multiResultLayout = inflatedView.findViewById(R.id.rl_multi_result)
        selectResultImage = inflatedView.findViewById(R.id.iv_select_result)
        hintView = inflatedView.findViewById(R.id.tv_hint)

        // setupCamera must run before checkPermissionAndStart, because that method calls
        // startCamera on mCameraScan.
        setupCamera()
        checkPermissionAndStart()

        return inflatedView
    }

    override fun dispose() {
        releaseCamera()
    }

    private fun setupCamera() {
        // Analyzes frames for all barcode formats, beeps and vibrates on a hit, and hands each
        // analysis result to scanCallback.
        mCameraScan = BaseCameraScan<List<Barcode>>(
            getActivityContext() as Activity,
            getActivityContext() as LifecycleOwner,
            previewView
        )
            .setAnalyzer(BarcodeScanningAnalyzer(Barcode.FORMAT_ALL_FORMATS))
            .setOnScanResultCallback(scanCallback)
            .setPlayBeep(true)
            .setVibrate(true)
            .setCameraConfig(AspectRatioCameraConfig(getActivityContext()))
    }

    private fun releaseCamera() {
        // Throws if getView never ran, since mCameraScan is only assigned in setupCamera.
        mCameraScan.release()
    }

    fun getActivityContext(): Context {
        return plugin.activity
    }

    /**
     * The scan is started when permission is already held. Otherwise the dialog is shown, and on
     * Android 6.0+ the scan starts when the activity resumes with the camera granted in settings
     * while this view is still shown.
     */
    private fun checkPermissionAndStart() {
        val activity = getActivityContext() as Activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0及以上：只检查相机权限
            if (PermissionUtils.hasCameraPermission(activity)) {
                mCameraScan.startCamera()
            } else {
                PermissionUtils.showPermissionSettingsDialog(
                    activity, "扫码识别需要授权，点击确认前往设置，手动开启相机和存储权限"
                )
                (activity as LifecycleOwner).lifecycle.addObserver(object : LifecycleEventObserver {
                    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event) {
                        if (event == Lifecycle.Event.ON_RESUME && PermissionUtils.hasCameraPermission(activity)) {
                            // The observer removes itself once the grant is seen, so it starts the
                            // camera at most once; until then it stays registered on the activity.
                            owner.lifecycle.removeObserver(this)
                            // Skips starting if the platform view was detached while the user was
                            // away in settings.
                            if (rootView?.isAttachedToWindow == true) mCameraScan.startCamera()
                        }
                    }
                })
            }
        } else {
            // Android 6.0以下：检查相机和存储权限
            if (PermissionUtils.isCameraUsable() &&
                PermissionUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                PermissionUtils.hasPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                mCameraScan.startCamera()
            } else {
                // No resume observer is registered on this path, so granting access later does not
                // start the camera for this view.
                PermissionUtils.showPermissionSettingsDialog(
                    activity, "扫码识别需要授权，点击确认前往设置，手动开启相机和存储权限"
                )
            }
        }

    }

    /**
     * Each recognized command replies success with null after acting; unknown names get
     * notImplemented and return early so only one reply is sent.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        ScanLogger.log("method = ${call.method}")
        when (call.method) {
            "enableTorch" -> {
                mCameraScan.enableTorch(true)
            }

            "disableTorch" -> {
                mCameraScan.enableTorch(false)
            }

            "pauseScan" -> {
                setScanning(false)
            }

            "continueScan" -> {
                setScanning(true)
            }

            else -> {
                result.notImplemented()
                return
            }
        }
        result.success(null)
    }

    /**
     * true hides the result overlay and its box views, then resumes frame analysis; false only
     * stops analysis and leaves the overlay as it is.
     */
    fun setScanning(scanning: Boolean) {
        if (scanning) {
            multiResultLayout?.visibility = View.GONE
            for (i in 0..(multiResultLayout?.childCount ?: 0)) {
                val childView = multiResultLayout?.getChildAt(i)
                // Children that are neither PositionedImageView nor TextView are hidden, not
                // removed.
                if (childView !is PositionedImageView && childView !is TextView) {
                    childView?.visibility = View.GONE
                }
            }
        }
        mCameraScan.setAnalyzeImage(scanning)
    }

    /**
     * Shows the overlay with the analyzed frame as its image and draws boxes scaled to the widget;
     * onClickQrCode receives a box's raw value when it is tapped.
     */
    fun showScanResults(result: AnalyzeResult<List<Barcode>>, onClickQrCode: (String) -> Unit) {
        multiResultLayout?.visibility = View.VISIBLE
        val bitmap = result.bitmap
        selectResultImage?.apply {
            setImageBitmap(bitmap)
        }
        drawResultBoxes(bitmap.height, bitmap.width, result, onClickQrCode)
    }

    private fun drawResultBoxes(
        bitmapHeight: Int,
        bitmapWidth: Int,
        scanResult: AnalyzeResult<List<Barcode>>,
        onClickQrCode: (String) -> Unit
    ) {
        // Entries whose boundingBox is null get no box.
        scanResult.result.forEach { result ->
            if (result.boundingBox == null) return@forEach
            ScanLogger.log("二维码位置: ${result.boundingBox!!.toShortString()}")
            val paint = Paint()
            paint.strokeWidth = 10f
            paint.style = Paint.Style.STROKE
            paint.color = Color.RED

            val rectWidth = result.boundingBox!!.right - result.boundingBox!!.left
            val rectHeight = result.boundingBox!!.bottom - result.boundingBox!!.top

            // A single scale from bitmap pixels to view pixels, taken from the height and applied
            // to both axes. For example, widgetHeight 600 at ratio 3 over a 1200-pixel-high bitmap
            // gives 1.5, so a box 100 pixels wide becomes 150.
            val ratioY = widgetHeight * devicePixelRatio / bitmapHeight
            var multiResultRectWidth = ratioY * rectWidth
            var multiResultRectHeight = ratioY * rectHeight
            val rect =
                RectOverlayView(
                    Rect(0, 0, multiResultRectWidth.toInt(), multiResultRectHeight.toInt()),
                    paint,
                    getActivityContext()
                )
            result.boundingBox?.let {
                val layoutParams = RelativeLayout.LayoutParams(
                    multiResultRectWidth.toInt(),
                    multiResultRectHeight.toInt()
                )
                // Centers the scaled bitmap on screenWidth, then adds the scaled box left. With
                // screenWidth 1080, bitmapWidth 720 and ratio 1.5, the bitmap spans 1080, so the
                // margin is just left times 1.5, which is 60 for a left of 40.
                layoutParams.leftMargin =
                    ((screenWidth - bitmapWidth * ratioY) / 2 + it.left * ratioY).toInt()
                // No vertical centering: bitmapHeight times ratioY equals the widget height in
                // pixels, so only the scaled box top is needed.
                layoutParams.topMargin = (it.top * ratioY).toInt()
                multiResultLayout?.addView(rect, layoutParams)
            }
            rect.setOnClickListener {
                onResultBoxClicked(onClickQrCode, result, it)
            }
        }
    }

    /**
     * 结果框点击
     */
    private fun onResultBoxClicked(
        onClickQrCode: (String) -> Unit,
        result: Barcode,
        it: View
    ) {
        // Throws if the entry's rawValue is null.
        onClickQrCode(result.rawValue!!)
    }

    fun getHintView(): TextView? {
        return hintView
    }

    /**
     * Draws the fixed rect with the given paint on top of whatever ImageView draws. The rect
     * starts at 0,0 because the view itself is positioned by its layout margins.
     */
    class RectOverlayView(
        private val rect: Rect,
        private val paint: Paint,
        context: Context
    ) : ImageView(context) {
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawRect(rect, paint)
        }
    }
}
