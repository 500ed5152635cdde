package app.image.api

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.webkit.JavascriptInterface
import app.image.api.loader.ImageLoader
import app.image.api.util.GalleryUtils
import app.image.core.util.BitmapUtils
import app.image.core.util.Downloader
import common.base.core.util.ResultFactory
import app.image.core.util.permission.ext.request
import app.image.core.util.permission.type.CameraPermission
import app.image.core.util.permission.type.StoragePermission
import com.luck.picture.lib.h0
import com.luck.picture.lib.h1.m_2
import com.luck.picture.lib.m1.c_2
import com.luck.picture.lib.m1.d_2
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.library.view.LoadingDialog
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import g.g.f.n_2
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * desc: 本插件封装了相机/相册/拍视频/保存图片/保存视频等能力
 */
class ImageApi : BasePlugin() {

    private val defaultType: String = "image"
    private val defaultMediaType: String = "image"
    /**
     * Lazy, so the animation object is only built the first time mediaPicker uses it.
     */
    private val pictureAnimLazy = lazy { d_2.a(R.anim.picture_anim_up_in, R.anim.picture_anim_down_out) }
    private val pictureAnim: d_2 by pictureAnimLazy

    override fun getPluginName(): String {
        return "XSImageApi"
    }

    /**
     * 相机选取，且不裁剪选图返回
     */
    @JavascriptInterface
    fun camera(params: n_2, callBack: ResultCallback<BaseResult<ImageResult>>) {
        CameraPermission().request(getActivity()) { cameraGranted ->
            if (cameraGranted) {
                // Storage is requested only after the camera is granted; a denial at either step
                // gives the same error.
                StoragePermission().request(getActivity()) { storageGranted ->
                    if (storageGranted) {
                        // Defaults: type "image", rear camera, isThumb true.
                        val type = params.a("type")?.h() ?: defaultType
                        val isFrontCamera = params.a("isFront")?.c() ?: false
                        val isThumb = params.a("isThumb")?.c() ?: true
                        h0.a(getActivity()).a(toPickerType(type))
                            .a(ImageLoader.createEngine())
                            .d(isThumb)
                            .a(true)
                            .f(true)
                            .c(isFrontCamera)
                            .e(259)
                            .a(object : m_2<com.luck.picture.lib.d1.a> {
                                override fun a(list: MutableList<com.luck.picture.lib.d1.a>?) {
                                    // A null or empty selection is reported as a failure.
                                    // Otherwise only the first item is used.
                                    if (list.isNullOrEmpty()) {
                                        callBack.onResult(ResultFactory.error("图片获取失败"))
                                        return
                                    }
                                    // Result handling runs in a coroutine, so the callback is
                                    // invoked from there rather than from the picker callback.
                                    getIoScope().launch {
                                        handleResult(isThumb, list.first()).let {
                                            callBack.onResult(ResultFactory.success(it))
                                        }
                                    }

                                }

                                override fun a() {
                                    callBack.onResult(ResultFactory.error("用户取消"))
                                }
                            })
                    } else {
                        callBack.onResult(ResultFactory.error("权限获取失败"))
                    }
                }
            } else {
                callBack.onResult(ResultFactory.error("权限获取失败"))
            }
        }
    }

    /**
     * 相册选择，且不裁剪选图返回
     */
    @JavascriptInterface
    fun mediaPicker(params: n_2, callBack: ResultCallback<BaseResult<List<ImageResult>>>) {
        StoragePermission().request(getActivity()) { granted ->
            if (granted) {
                // Missing parameters fall back to the defaults here: up to 9 and at least 1 item,
                // 1 video at most and at least, durations 0 to 120.
                val type = params.a("type")?.h() ?: defaultMediaType
                val isThumb = params.a("isThumb")?.c() ?: true
                val isSelectGif = params.a("isSelectGif")?.c() ?: false
                val isTakePhoto = params.a("isTakePhoto")?.c() ?: true
                val maxCount = params.a("maxCount")?.d() ?: 9
                val minCount = params.a("minCount")?.d() ?: 1
                val maxVideoCount = params.a("maxVideoCount")?.d() ?: 1
                val minVideoCount = params.a("minVideoCount")?.d() ?: 1
                val minVideoDuration = params.a("minVideoDuration")?.d() ?: 0
                val maxVideoDuration = params.a("maxVideoDuration")?.d() ?: 120
                h0.a(getActivity()).b(toPickerType(type))
                    .a(ImageLoader.createEngine())
                    .g(true)
                    .a(c_2.a())
                    .a(pictureAnim)
                    .f(true)
                    .e(259)
                    .a(true)
                    .b(isTakePhoto)
                    .e(isSelectGif)
                    .d(isThumb)
                    .a(maxCount)
                    .c(minCount)
                    .b(maxVideoCount)
                    .d(minVideoCount)
                    .g(minVideoDuration)
                    .f(maxVideoDuration)
                    .a(object : m_2<com.luck.picture.lib.d1.a> {
                        override fun a(list: MutableList<com.luck.picture.lib.d1.a>?) {
                            if (list.isNullOrEmpty()) {
                                callBack.onResult(ResultFactory.error("图片获取失败"))
                                return
                            }
                            getIoScope().launch {
                                handleResults(isThumb, list).let {
                                    callBack.onResult(ResultFactory.success(it))
                                }
                            }
                        }

                        override fun a() {
                            callBack.onResult(ResultFactory.error("用户取消"))
                        }
                    })
            } else {
                callBack.onResult(ResultFactory.error("权限获取失败"))
            }
        }
    }

    /**
     * 保存图片到系统相册
     */
    @JavascriptInterface
    fun saveImage(params: n_2, callBack: ResultCallback<BaseResult<Unit>>) {
        val base64 = params.a("imageBase64")?.h()
        val url = params.a("imageUrl")?.h()
        // Input is checked before any permission prompt, so a call with no image never asks for
        // storage. A whitespace-only imageBase64 counts as missing, but imageUrl is only checked
        // for null or empty.
        if (base64.isNullOrBlank() && url.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.error("调用失败，imageBase64 和 imageUrl 均为空"))
            return
        }
        StoragePermission().request(getActivity()) { granted ->
            if (granted) {
                val loadingDialog = LoadingDialog(getActivity())
                loadingDialog.show()
                CoroutineScope(Dispatchers.IO).launch {
                    // When both inputs are given, imageUrl wins and imageBase64 is ignored.
                    val bitmap = if (url.isNullOrEmpty()) {
                        BitmapUtils.base64ToBitmap(base64)
                    } else {
                        BitmapUtils.urlToBitmap(url)
                    }
                    // Dismissed before the null check so the dialog closes on every outcome,
                    // including a failed decode.
                    loadingDialog.dismiss()
                    if (bitmap == null) {
                        callBack.onResult(ResultFactory.error("保存失败"))
                        return@launch
                    }
                    if (GalleryUtils.saveImage(getApplicationContext2(), bitmap)) {
                        callBack.onResult(ResultFactory.success(Unit))
                    } else {
                        callBack.onResult(ResultFactory.error("保存失败"))
                    }
                }
            } else {
                callBack.onResult(ResultFactory.error("权限获取失败"))
            }
        }
    }

    /**
     * 保存视频到系统相册
     */
    @JavascriptInterface
    fun saveVideo(params: n_2, callBack: ResultCallback<BaseResult<Unit>>) {
        StoragePermission().request(getActivity()) { granted ->
            if (granted) {
                // Unlike saveImage, videoUrl is checked only after storage is granted, so an empty
                // url still triggers the prompt. return@request leaves only this lambda.
                val url = params.a("videoUrl")?.h()
                if (url.isNullOrEmpty()) {
                    callBack.onResult(ResultFactory.error("调用失败，videoUrl 为空"))
                    return@request
                }
                val loadingDialog = LoadingDialog(getActivity())
                loadingDialog.show()
                // Progress updates go straight to the dialog, and every callback path dismisses
                // it.
                Downloader.download(getActivity(), url, GalleryUtils.getVideoSavePath(getActivity()), object : Downloader.Callback {
                    override fun onDownloadFailed() {
                        callBack.onResult(ResultFactory.error("下载失败，请重试"))
                        loadingDialog.dismiss()
                    }

                    override fun onDownloadSuccess(path: String?) {
                        loadingDialog.dismiss()
                        // A success callback with a null or empty path is still reported as a
                        // download failure.
                        if (path.isNullOrEmpty()) {
                            callBack.onResult(ResultFactory.error("下载失败，请重试"))
                        } else {
                            GalleryUtils.saveVideo(getActivity(), File(path))
                            callBack.onResult(ResultFactory.success(Unit))
                        }
                    }

                    override fun onDownloading(progress: Int) {
                        loadingDialog.updateProgress(progress)
                    }
                })
            } else {
                callBack.onResult(ResultFactory.error("权限获取失败"))
            }
        }
    }

    private fun toPickerType(s: String): Int {
        // Any unrecognised type falls back to the same value as "image".
        return when (s) {
            "all" -> com.luck.picture.lib.a1.a.a()
            "image" -> com.luck.picture.lib.a1.a.e()
            "video" -> com.luck.picture.lib.a1.a.g()
            else -> com.luck.picture.lib.a1.a.e()
        }
    }

    // 这里挂起
    private suspend fun handleResults(isCompress: Boolean, list: List<com.luck.picture.lib.d1.a>): List<ImageResult> {
        return withContext(getMainScope().coroutineContext) {
            list.map {
                handleResult(isCompress, it)
            }.toList()
        }
    }

    // 这里挂起
    private suspend fun handleResult(isCompress: Boolean, data: com.luck.picture.lib.d1.a): ImageResult {
        val isGif = com.luck.picture.lib.a1.a.k(data.r())
        return if (!isCompress) {
            // With isCompress false, a GIF gets an empty last field; anything else repeats
            // data.w() there.
            ImageResult(data.n(), data.r(), data.w(), if (isGif) "" else data.w())
        } else {
            // 视频截取帧
            ImageResult(data.n(), data.r(), data.w(), if (isGif) saveVideoThumb(data) else data.c())
        }
    }

    // 此处挂起
    private suspend fun saveVideoThumb(data: com.luck.picture.lib.d1.a): String {
        // Frame extraction and the file write block, so they run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val media = MediaMetadataRetriever()

            media.setDataSource(data.w())
            // If no frame can be read at time 0, an empty string is returned and no file is
            // written.
            val result = media.getFrameAtTime(0) ?: return@withContext ""
            // The name comes from three fields of the item, so the same values overwrite the
            // earlier file.
            val outFile = File(
                getApplicationContext2().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "IMG_VIDEO_${data.q()}_${data.y()}_${data.p()}.jpg"
            )
            FileOutputStream(outFile).use {
                // JPEG quality 50 on the 0–100 scale. The bitmap is recycled inside use, before
                // the stream is closed.
                result.compress(Bitmap.CompressFormat.JPEG, 50, it)
                result.recycle()
            }
            outFile.absolutePath
        }
    }

}
