/*
 * Changes only the result step of XsScanActivity and reuses its camera setup, finishWith and
 * launch.
 */
package com.ixmeto.hanzoscanplugin.pick

import android.app.Activity
import android.app.AlertDialog
import com.google.mlkit.vision.barcode.common.Barcode
import com.ixmeto.hanzoscanplugin.core.ScanOptions
import com.ixmeto.hanzoscanplugin.core.XsScanActivity
import com.ixmeto.hanzoscanplugin.core.util.IntentLauncher
import com.king.mlkit.vision.camera.AnalyzeResult

/**
 * The scan screen of uiStyle 2: with several codes in view, scanning pauses and the user picks one
 * from a list (cancelling the list scans on).
 */
class PickScanActivity : XsScanActivity() {

    override fun onScanResultCallback(result: AnalyzeResult<List<Barcode>>) {
        val codes = result.result.map { it.rawValue }
        // A single code finishes the screen at once, just as the parent would.
        if (codes.size == 1) return finishWith(codes[0])
        // Pausing analysis stops new frames from opening another dialog while this one is showing.
        cameraScan.setAnalyzeImage(false)
        AlertDialog.Builder(this)
            .setItems(codes.toTypedArray()) { _, which -> finishWith(codes[which]) }
            .setOnCancelListener { cameraScan.setAnalyzeImage(true) }
            .show()
    }

    companion object {
        @JvmStatic
        fun startForResult(activity: Activity, requestCode: Int, options: ScanOptions, callback: IntentLauncher.ActivityResultCallback) =
            XsScanActivity.launch(activity, PickScanActivity::class.java, requestCode, options, callback)
    }
}
