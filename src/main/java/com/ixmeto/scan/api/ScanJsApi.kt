package com.ixmeto.scan.api

import android.webkit.JavascriptInterface
import lib.common.core.util.MainThreadUtil
import common.base.core.util.ResultFactory
import com.common.core.util.activity.result.ActivityResultListener
import com.common.core.util.permission.request.PermissionRequester
import com.common.core.util.permission.type.CameraPermission
import com.common.core.util.permission.type.StoragePermission
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import g.g.f.n_2

class ScanJsApi : BasePlugin() {

    override fun getPluginName(): String {
        return "XSScanApi"
    }

    @JavascriptInterface
    fun scan(params: n_2, callBack: ResultCallback<BaseResult<Map<String, Any>>>) {
        // Each option defaults to true when its key is absent or its value is null.
        val flashLight = params.a("isFlashLight")?.c() ?: true
        val photoAlbum = params.a("isPhotoAlbum")?.c() ?: true

        // Storage is requested only after camera is granted. Either refusal reports failure and
        // the scanner is never launched.
        PermissionRequester.request(CameraPermission(), activity) { success ->
            if (success) {
                PermissionRequester.request(StoragePermission(), activity) { ok ->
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
        // The scanner is started from a main-thread post rather than inside the permission
        // callback.
        MainThreadUtil.post {
            val scanResult = ActivityResultListener { _, _, intent ->
                val res = intent?.getStringExtra("key_scan_result") ?: ""
                val data = HashMap<String, Any>()
                data["result"] = res
                callBack.onResult(ResultFactory.success(data))
            }
            XsScanActivity.start(activity, 6, ScanConfig(flashLight, photoAlbum, true, true), scanResult)
        }
    }
}
