/*
 * Exposes a JavaScript-callable scan action to the web view plugin layer. It reads two optional
 * flags from the JSON parameters, then requests camera permission and, only after that is granted,
 * storage permission. When both are granted it posts to the main thread to open the scanner
 * screen. The scanned text comes back through an activity-result callback and is wrapped in a
 * success result under the "result" key. A refused permission at either step reports a failure to
 * the same callback instead.
 */
package com.ixmeto.scan.api

import android.webkit.JavascriptInterface
import lib.common.core.util.MainThreadUtil
import common.base.core.util.ResultFactory
import com.ixmeto.hanzoscanplugin.core.ScanOptions
import com.ixmeto.hanzoscanplugin.core.XsScanActivity
import com.ixmeto.hanzoscanplugin.core.util.IntentLauncher.ActivityResultCallback
import app.image.core.util.permission.request.PermissionRequester
import app.image.core.util.permission.type.CameraPermission
import app.image.core.util.permission.type.StoragePermission
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import com.google.gson.JsonObject

class ScanJsApi : BasePlugin() {

    override fun getPluginName(): String {
        return "XSScanApi"
    }

    @JavascriptInterface
    fun scan(params: JsonObject, callBack: ResultCallback<BaseResult<Map<String, Any>>>) {
        // JSON nulls are removed first so that an explicit null reads as a missing key below and
        // falls back to the default, rather than failing on asBoolean.
        params.entrySet().removeIf { it.value.isJsonNull }
        // Both flags default to true when absent, so an empty params object enables flash light
        // and photo album.
        val flashLight = params.get("isFlashLight")?.asBoolean ?: true
        val photoAlbum = params.get("isPhotoAlbum")?.asBoolean ?: true

        PermissionRequester.request(CameraPermission(), mActivity) { success ->
            if (success) {
                PermissionRequester.request(StoragePermission(), mActivity) { ok ->
                    if (ok) {
                        launchScanner(flashLight, photoAlbum, callBack)
                    } else {
                        callBack.onResult(ResultFactory.failure("权限获取失败"))
                    }
                }
            } else {
                callBack.onResult(ResultFactory.failure("权限获取失败"))
            }
        }
    }

    private fun launchScanner(flashLight: Boolean, photoAlbum: Boolean, callBack: ResultCallback<BaseResult<Map<String, Any>>>) {
        MainThreadUtil.post {
            val scanResult = ActivityResultCallback { _, _, intent ->
                val res = intent?.getStringExtra("key_scan_result") ?: ""
                val data = HashMap<String, Any>()
                data["result"] = res
                callBack.onResult(ResultFactory.success(data))
            }
            XsScanActivity.startForResult(mActivity, 6, ScanOptions(flashLight, photoAlbum, true, true), scanResult)
        }
    }
}
