/*
 * Exposes camera capture, gallery picking and saving of images and videos to web pages through
 * JavascriptInterface methods, each answering through a ResultCallback with a success or error
 * BaseResult. Every entry method first drops JSON-null entries so that defaults apply, then
 * requests runtime permissions and does its work only inside the granted branch. Camera and
 * gallery results are passed to handleResult or handleResults on the plugin's coroutine scopes,
 * which build ImageResult objects from compressed paths or video thumbnails. The save flows show a
 * LoadingDialog, get a bitmap or download a file, dismiss the dialog, and write into the gallery
 * through GalleryUtils.
 */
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
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.R
import com.luck.picture.lib.camera.CustomCameraType
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.style.PictureSelectorUIStyle
import com.luck.picture.lib.style.PictureWindowAnimationStyle
import com.ixmeto.image.entity.ImageResult
import com.ixmeto.library.entity.BaseResult
import com.ixmeto.library.view.LoadingDialog
import com.ixmeto.webview.callback.ResultCallback
import com.ixmeto.webview.plugin.BasePlugin
import com.google.gson.JsonObject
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

    /**
     * defaultType is the fallback for camera's "type" and defaultMediaType for mediaPicker's. Both
     * go through toPickerType, so "image" selects PictureMimeType.ofImage().
     */
    private val defaultType: String = "image"
    private val defaultMediaType: String = "image"
    /**
     * Built on first access and then reused by every mediaPicker call as the picker's window
     * animation, pairing the up-in and down-out animations.
     */
    private val pictureAnim: PictureWindowAnimationStyle by lazy { PictureWindowAnimationStyle.ofCustomWindowAnimationStyle(R.anim.picture_anim_up_in, R.anim.picture_anim_down_out) }

    override fun getPluginName(): String {
        return "XSImageApi"
    }

    /**
     * 相机选取，且不裁剪选图返回
     */
    @JavascriptInterface
    fun camera(params: JsonObject, callBack: ResultCallback<BaseResult<ImageResult>>) {
        params.entrySet().removeIf { it.value.isJsonNull } // an explicit null takes the default
        // Camera permission is requested first and storage only after it is granted. A refusal at
        // either step gives the same "权限获取失败" error, and the picker is never opened.
        CameraPermission().request(mActivity) { cameraGranted ->
            if (cameraGranted) {
                StoragePermission().request(mActivity) { storageGranted ->
                    if (storageGranted) {
                        // Parameters are read only after both grants. For example, {"isFront":
                        // true} gives type "image", the front camera, and compression on, because
                        // isThumb defaults to true.
                        val type = params.get("type")?.asString ?: defaultType
                        val isFrontCamera = params.get("isFront")?.asBoolean ?: false
                        val isThumb = params.get("isThumb")?.asBoolean ?: true
                        // isThumb drives both isCompress here and the flag later passed to
                        // handleResult, so the picker is asked to compress exactly when
                        // handleResult reads compressPath.
                        PictureSelector.create(mActivity).openCamera(toPickerType(type))
                            .imageEngine(ImageLoader.createEngine())
                            .isCompress(isThumb)
                            .isAndroidQTransform(true)
                            .isUseCustomCamera(true)
                            .isCameraAroundState(isFrontCamera)
                            .setButtonFeatures(CustomCameraType.BUTTON_STATE_BOTH)
                            .forResult(object : OnResultCallbackListener<LocalMedia> {
                                override fun onResult(list: MutableList<LocalMedia>?) {
                                    // A null or empty list is reported as an error, not as a
                                    // success with no item.
                                    if (list.isNullOrEmpty()) {
                                        callBack.onResult(ResultFactory.error("图片获取失败"))
                                        return
                                    }
                                    // Only the first item is used. handleResult may suspend to
                                    // extract a video frame, so it runs in ioScope and the
                                    // callback is invoked from that coroutine.
                                    ioScope.launch {
                                        handleResult(isThumb, list.first()).let {
                                            callBack.onResult(ResultFactory.success(it))
                                        }
                                    }

                                }

                                // Cancellation comes back as an error result, so the caller sees a
                                // failed call rather than an empty success.
                                override fun onCancel() {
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
    fun mediaPicker(params: JsonObject, callBack: ResultCallback<BaseResult<List<ImageResult>>>) {
        params.entrySet().removeIf { it.value.isJsonNull } // an explicit null takes the default
        // Only storage permission is requested here, even though isTakePhoto can enable the
        // picker's camera entry.
        StoragePermission().request(mActivity) { granted ->
            if (granted) {
                val type = params.get("type")?.asString ?: defaultMediaType
                val isThumb = params.get("isThumb")?.asBoolean ?: true
                val isSelectGif = params.get("isSelectGif")?.asBoolean ?: false
                val isTakePhoto = params.get("isTakePhoto")?.asBoolean ?: true
                // Counts default to 9 and 1 for images and 1 and 1 for videos, and durations to 0
                // through 120. They reach the picker unchecked, so minCount 5 with maxCount 3 is
                // passed as given.
                val maxCount = params.get("maxCount")?.asInt ?: 9
                val minCount = params.get("minCount")?.asInt ?: 1
                val maxVideoCount = params.get("maxVideoCount")?.asInt ?: 1
                val minVideoCount = params.get("minVideoCount")?.asInt ?: 1
                val minVideoDuration = params.get("minVideoDuration")?.asInt ?: 0
                val maxVideoDuration = params.get("maxVideoDuration")?.asInt ?: 120
                PictureSelector.create(mActivity).openGallery(toPickerType(type))
                    .imageEngine(ImageLoader.createEngine())
                    .isWeChatStyle(true)
                    .setPictureUIStyle(PictureSelectorUIStyle.ofDefaultStyle())
                    .setPictureWindowAnimationStyle(pictureAnim)
                    .isUseCustomCamera(true)
                    .setButtonFeatures(CustomCameraType.BUTTON_STATE_BOTH)
                    .isAndroidQTransform(true)
                    .isCamera(isTakePhoto)
                    .isGif(isSelectGif)
                    .isCompress(isThumb)
                    .maxSelectNum(maxCount)
                    .minSelectNum(minCount)
                    .maxVideoSelectNum(maxVideoCount)
                    .minVideoSelectNum(minVideoCount)
                    .videoMinSecond(minVideoDuration)
                    .videoMaxSecond(maxVideoDuration)
                    .forResult(object : OnResultCallbackListener<LocalMedia> {
                        override fun onResult(list: MutableList<LocalMedia>?) {
                            if (list.isNullOrEmpty()) {
                                callBack.onResult(ResultFactory.error("图片获取失败"))
                                return
                            }
                            // Items are converted in selection order, and the whole list is
                            // delivered in one success callback after every item, including any
                            // video thumbnail, is processed.
                            ioScope.launch {
                                handleResults(isThumb, list).let {
                                    callBack.onResult(ResultFactory.success(it))
                                }
                            }
                        }

                        override fun onCancel() {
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
    fun saveImage(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        params.entrySet().removeIf { it.value.isJsonNull } // an explicit null takes the default
        // When both keys are present, imageUrl wins and imageBase64 is ignored, as the branch
        // below shows.
        val base64 = params.get("imageBase64")?.asString
        val url = params.get("imageUrl")?.asString
        // base64 must be non-blank, but the url only needs to be non-empty. So {"imageBase64":"
        // "} fails here, while {"imageUrl":" "} goes on to urlToBitmap.
        if (base64.isNullOrBlank() && url.isNullOrEmpty()) {
            callBack.onResult(ResultFactory.error("调用失败，imageBase64 和 imageUrl 均为空"))
            return
        }
        StoragePermission().request(mActivity) { granted ->
            if (granted) {
                val loadingDialog = LoadingDialog(mActivity)
                loadingDialog.show()
                // The bitmap is decoded or fetched on the IO dispatcher in a scope created for
                // this call, not in the plugin's own scopes.
                CoroutineScope(Dispatchers.IO).launch {
                    val bitmap = if (url.isNullOrEmpty()) {
                        BitmapUtils.base64ToBitmap(base64)
                    } else {
                        BitmapUtils.urlToBitmap(url)
                    }
                    // The dialog is closed before the outcome is checked, so it closes on decode
                    // failure as well as on success.
                    loadingDialog.dismiss()
                    if (bitmap == null) {
                        callBack.onResult(ResultFactory.error("保存失败"))
                        return@launch
                    }
                    // A bitmap that decodes but is not written reports the same "保存失败" message as
                    // a decode failure.
                    if (GalleryUtils.saveImage(applicationContext, bitmap)) {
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
    fun saveVideo(params: JsonObject, callBack: ResultCallback<BaseResult<Unit>>) {
        params.entrySet().removeIf { it.value.isJsonNull } // an explicit null takes the default
        // Unlike saveImage, this method checks the URL only after permission is granted, so a
        // missing videoUrl still brings up the storage prompt first.
        StoragePermission().request(mActivity) { granted ->
            if (granted) {
                val url = params.get("videoUrl")?.asString
                if (url.isNullOrEmpty()) {
                    callBack.onResult(ResultFactory.error("调用失败，videoUrl 为空"))
                    return@request
                }
                val loadingDialog = LoadingDialog(mActivity)
                loadingDialog.show()
                // The video is downloaded into the path from GalleryUtils.getVideoSavePath, and
                // download progress updates the dialog.
                Downloader.download(mActivity, url, GalleryUtils.getVideoSavePath(mActivity), object : Downloader.Callback {
                    override fun onDownloadFailed() {
                        callBack.onResult(ResultFactory.error("下载失败，请重试"))
                        loadingDialog.dismiss()
                    }

                    // A success callback with a null or empty path is treated as a failure, with
                    // the same message as onDownloadFailed.
                    override fun onDownloadSuccess(path: String?) {
                        loadingDialog.dismiss()
                        if (path.isNullOrEmpty()) {
                            callBack.onResult(ResultFactory.error("下载失败，请重试"))
                        } else {
                            // The return of saveVideo is not read, so success is reported as soon
                            // as a non-empty path arrives.
                            GalleryUtils.saveVideo(mActivity, File(path))
                            callBack.onResult(ResultFactory.success(Unit))
                        }
                    }

                    override fun onDownloading(progress: Int) {
                        loadingDialog.setProgress(progress)
                    }
                })
            } else {
                callBack.onResult(ResultFactory.error("权限获取失败"))
            }
        }
    }

    private fun toPickerType(s: String): Int {
        // Matching is exact and case-sensitive, and anything else falls back to images. Both
        // "audio" and "Video" map to PictureMimeType.ofImage().
        return when (s) {
            "all" -> PictureMimeType.ofAll()
            "image" -> PictureMimeType.ofImage()
            "video" -> PictureMimeType.ofVideo()
            else -> PictureMimeType.ofImage()
        }
    }

    // 这里挂起
    private suspend fun handleResults(isCompress: Boolean, list: List<LocalMedia>): List<ImageResult> {
        // Runs in mainScope's context and converts items one after another. A video item suspends
        // here while saveVideoThumb switches to IO, so items are never processed in parallel.
        return withContext(mainScope.coroutineContext) {
            list.map {
                handleResult(isCompress, it)
            }.toList()
        }
    }

    // 这里挂起
    private suspend fun handleResult(isCompress: Boolean, data: LocalMedia): ImageResult {
        // Whether an item is a video is decided from the MIME type the picker reports.
        val isVideo = PictureMimeType.isHasVideo(data.mimeType)
        // With compression on, a non-video gets compressPath as the last field. A video gets the
        // path of a JPEG frame from saveVideoThumb, or "" when no frame could be read.
        return if (!isCompress) {
            // With isCompress false, a video gets an empty last field; anything else repeats
            // data.path there.
            ImageResult(data.id, data.mimeType, data.path, if (isVideo) "" else data.path)
        } else {
            // 视频截取帧
            ImageResult(data.id, data.mimeType, data.path, if (isVideo) saveVideoThumb(data) else data.compressPath)
        }
    }

    // 此处挂起
    private suspend fun saveVideoThumb(data: LocalMedia): String {
        return withContext(Dispatchers.IO) {
            val media = MediaMetadataRetriever()

            media.setDataSource(data.path)
            // If no frame can be read at time 0, an empty string is returned and no file is
            // written. The retriever is released once the frame is read.
            val result = media.getFrameAtTime(0).also { media.release() } ?: return@withContext ""
            // The file name uses only height, size and duration, so 1080, 2048000 and 15000 give
            // IMG_VIDEO_1080_2048000_15000.jpg. Two videos that match in all three write to the
            // same file.
            val outFile = File(
                applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "IMG_VIDEO_${data.height}_${data.size}_${data.duration}.jpg"
            )
            FileOutputStream(outFile).use {
                // The frame is written as JPEG at quality 50 and recycled right after, before use
                // closes the stream.
                result.compress(Bitmap.CompressFormat.JPEG, 50, it)
                result.recycle()
            }
            // This absolute path becomes the last field of the video's ImageResult.
            outFile.absolutePath
        }
    }

}
