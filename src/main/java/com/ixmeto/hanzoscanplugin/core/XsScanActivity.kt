/*
 * Reads ScanOptions from the launching intent and builds an ML Kit analyzer for the wanted
 * formats. That analyzer is wired into a camera scan on the preview view. Codes from the live
 * camera and from an album image both end in finishWith, which sets RESULT_OK and closes the
 * screen. Subclasses override onScanResultCallback and reuse cameraScan and finishWith. launch
 * starts any subclass with the same options extra.
 */
package com.ixmeto.hanzoscanplugin.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.scanplugin.R
import com.google.mlkit.vision.barcode.common.Barcode
import com.ixmeto.hanzoscanplugin.core.util.IntentLauncher
import com.king.mlkit.vision.barcode.BarcodeDecoder
import com.king.mlkit.vision.barcode.analyze.BarcodeScanningAnalyzer
import com.king.mlkit.vision.camera.AnalyzeResult
import com.king.mlkit.vision.camera.BaseCameraScan
import com.king.mlkit.vision.camera.CameraScan
import com.king.mlkit.vision.camera.analyze.Analyzer

/**
 * The scan screen: the camera's preview, with a torch and an album button when the [ScanOptions]
 * ask for them. It finishes with the text of the first code found (in view or in the picked
 * image) in extra `key_scan_result`; back finishes it with no data.
 */
open class XsScanActivity : AppCompatActivity(), CameraScan.OnScanResultCallback<List<Barcode>> {

    /**
     * Set in onCreate and released in onDestroy. Subclasses pause and resume analysis through it.
     */
    protected lateinit var cameraScan: CameraScan<List<Barcode>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_xs_scan)
        // The cast throws if the options extra is missing, so this screen must be started through
        // launch or startForResult.
        val options = intent.getSerializableExtra(KEY_OPTIONS) as ScanOptions
        val analyzer = when {
            // Equal flags select every format, so both true and both false read everything. With
            // only the QR flag set it reads QR codes; otherwise it reads the listed
            // one-dimensional barcode formats.
            options.isQrCode == options.isBarcode -> BarcodeScanningAnalyzer(Barcode.FORMAT_ALL_FORMATS)
            options.isQrCode -> BarcodeScanningAnalyzer(Barcode.FORMAT_QR_CODE)
            else -> BarcodeScanningAnalyzer(
                Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_CODE_93, Barcode.FORMAT_CODABAR,
                Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_ITF, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E
            )
        }
        cameraScan = BaseCameraScan<List<Barcode>>(this, this, findViewById(R.id.previewView))
            .setAnalyzer(analyzer)
            .setOnScanResultCallback(this)
            .setPlayBeep(true)
            .setVibrate(true)
        // The camera starts before the buttons are wired. The torch click reads cameraScan, so it
        // must already be assigned.
        cameraScan.startCamera()
        findViewById<View>(R.id.btn_torch).apply {
            visibility = if (options.isFlashLight) View.VISIBLE else View.GONE
            // Each click reads the current torch state and sets the opposite.
            setOnClickListener { cameraScan.enableTorch(!cameraScan.isTorchEnabled) }
        }
        findViewById<View>(R.id.btn_album).apply {
            visibility = if (options.isPhotoAlbum) View.VISIBLE else View.GONE
            setOnClickListener { pickFromAlbum() }
        }
    }

    override fun onScanResultCallback(result: AnalyzeResult<List<Barcode>>) {
        // Takes only the first decoded code; any other codes in the same frame are dropped.
        finishWith(result.result[0].rawValue)
    }

    protected fun finishWith(text: String?) {
        // rawValue may be null, in which case the result extra holds null.
        setResult(RESULT_OK, Intent().putExtra("key_scan_result", text))
        finish()
    }

    private fun pickFromAlbum() {
        val pick = Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        // Request code 8 tags the album pick. The result code is ignored, and a result without a
        // data URI, such as a cancelled pick, leaves the scan screen open.
        IntentLauncher(this).launch(pick, 8) { _, _, data ->
            val uri = data?.data ?: return@launch
            @Suppress("DEPRECATION")
            val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)
            BarcodeDecoder.process(bitmap, object : Analyzer.OnAnalyzeListener<List<Barcode>> {
                // As with the camera, the first code in the picture wins.
                override fun onSuccess(result: List<Barcode>) = finishWith(result[0].rawValue)

                // When no code is found, the screen stays open with a short toast, so the user can
                // scan or pick again.
                override fun onFailure() = Toast.makeText(this@XsScanActivity, R.string.scan_no_code, Toast.LENGTH_SHORT).show()
            })
        }
    }

    override fun onDestroy() {
        // Frees the camera before the superclass tears the activity down.
        cameraScan.release()
        super.onDestroy()
    }

    companion object {
        /**
         * The same key is used by launch to write the options and by onCreate to read them.
         */
        const val KEY_OPTIONS = "scan_options"

        /** Opens the scan screen; [callback] gets its result. */
        @JvmStatic
        fun startForResult(activity: Activity, requestCode: Int, options: ScanOptions, callback: IntentLauncher.ActivityResultCallback) =
            launch(activity, XsScanActivity::class.java, requestCode, options, callback)

        /**
         * screen lets subclasses such as PickScanActivity start with the same options extra and
         * the same result path.
         */
        fun launch(activity: Activity, screen: Class<out XsScanActivity>, requestCode: Int, options: ScanOptions, callback: IntentLauncher.ActivityResultCallback) =
            IntentLauncher(activity).launch(Intent(activity, screen).putExtra(KEY_OPTIONS, options), requestCode, callback)
    }
}
