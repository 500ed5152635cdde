/*
 * Zips the app's log directory and uploads it as a multipart feedback post over OkHttp, at most
 * once per 30 second cooldown. uploadLogs checks the cooldown and zips Global.logDir into
 * Global.logZipPath. uploadPath then sends that file, or each regular file inside it, through
 * uploadFile and postFile. postFile enqueues the request, so the outcome arrives later in
 * UploadCallback, which deletes the uploaded file on success.
 */
package app.debug.feedback

import android.content.Context
import android.util.Log
import app.debug.network.GlobalConfig as Global
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ZipUtils
import java.io.File
import java.io.FileNotFoundException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * @description:日志发送类
 */
object FeedbackUploader {

    /**
     * Built on first use and shared by every upload; only connect and write timeouts are raised,
     * so reads keep OkHttp's default timeout.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(100L, TimeUnit.SECONDS)
            .writeTimeout(150L, TimeUnit.SECONDS)
            .build()
    }

    //上次发送日志的时间
    private var lastSendTime = 0L

    //日志发送CD，超过次CD，才能再发送日志
    private var MIN_INTERVAL_MS = 30000

    /**
     * 日志发送
     */
    fun uploadLogs(
        userIdentification: String,
        appPackageName: String,
        host: String,
        context: Context? = null,
    ): Boolean {

        val currentTime = System.currentTimeMillis()
        // Example: a send at 100000 ms and a call at 110000 ms gives 10000 < 30000, so the toast
        // reports 20000ms left and nothing is sent; the first call passes since lastSendTime
        // starts at 0.
        if (currentTime - lastSendTime < MIN_INTERVAL_MS) {
            ToastUtils.showLong("日志发送过于CD中，剩余 ${MIN_INTERVAL_MS - (currentTime - lastSendTime)}ms")
            Log.d("XsDebugPluginTag", "日志发送过于CD中，剩余 ${MIN_INTERVAL_MS - (currentTime - lastSendTime)}ms")
            return false
        }

        // The cooldown starts before zipping, so a failed zip or upload still blocks another
        // attempt for the full interval.
        lastSendTime = currentTime

        try {
            ZipUtils.zipFile(Global.logDir, Global.logZipPath)
            uploadPath(Global.logZipPath, appPackageName, userIdentification, host)
            Log.d("XsDebugPluginTag", "日志开始发送")
        } catch (exception: FileNotFoundException) {
            Log.d("XsDebugPluginTag", "没有发现日志文件...上传失败")
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        // True only means the cooldown allowed an attempt, since the request itself completes
        // asynchronously.
        return true
    }

    private fun uploadPath(path: String, packName: String, phone: String, host: String) {
        val url = "$host/api/upload/addFeedback"
        val file = File(path)
        // A path that is not a regular file is treated as a directory and each regular file
        // directly in it is uploaded; listFiles gives null for a missing path, which ends the
        // call.
        if (!file.exists() || !file.isFile) {
            for (curFile in file.listFiles() ?: return) {
                if (!curFile.exists() || !curFile.isFile) {
                    continue
                }
                uploadFile(packName, curFile, phone, AppUtils.getAppVersionName(), url)
            }
        } else {
            uploadFile(packName, file, phone, AppUtils.getAppVersionName(), url)
        }
    }

    /**
     * 网络上传
     */
    private fun uploadFile(packName: String, file: File, phone: String, appVersion: String, url: String) {
        Log.d("XsDebugPluginTag", "收到上传请求${file.absolutePath}")
        if (!file.exists() || !file.isFile) {
            Log.d("XsDebugPluginTag", "日志文件不存在")
            ToastUtils.showShort("日志文件不存在")
            return
        }
        // These values go out twice: as form fields in postFile and as HTTP headers after
        // encodeValue.
        val header = mapOf(
            Pair("userId", Global.userId),
            Pair("userName", Global.userName),
            Pair("mobile", phone),
            Pair("version", appVersion),
        )
        // Passing true makes UploadCallback delete the file once the server answers with a success
        // code.
        postFile(
            file, Global.appPackageName, url, header,
            onSuccess = { resJson, name, fileLength ->
                Log.d("XsDebugPluginTag", "上传成功 ${file.absolutePath} 大小为:${fileLength} B, 返回json是:$resJson")
            },
            onFailure = { err ->
                Log.d("XsDebugPluginTag", "上传失败  ${file.absolutePath} 原因是：$err")
            },
            true
        )
    }

    class UploadCallback(
        public val onSuccess: (String, name: String, fileLength: Long) -> Unit,
        public val fileName: String,
        public val file: File,
        public val deleteOriginal: Boolean,
        public val onFailure: (String) -> Unit,
    ) : Callback {
        override fun onResponse(call: Call, response: Response) {
            if (response.isSuccessful) {
                // A successful response with no body returns silently, calling neither callback
                // and keeping the file.
                val body = response.body ?: return
                val result = body.string()
                Log.d("XsDebugPluginTag", result)
                // The length is read before the delete below, so it reports the size that was
                // uploaded.
                onSuccess(result, fileName, file.length())
                if (deleteOriginal) {
                    val deleted = file.delete()
                    Log.d("XsDebugPluginTag", "原文件" + file.absolutePath + " 删除 ${if (deleted) "成功" else "失败"}")
                } else {
                    Log.d("XsDebugPluginTag", "不必删除原文件 " + file.absolutePath)
                }
            } else {
                System.out.println(response.code)
                onFailure(response.code.toString() + " " + response.body?.string())
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            onFailure(e.toString())
        }
    }

    /**
     * Keeps header values within what OkHttp accepts: newlines are dropped, then any remaining
     * code ≤31 or ≥127 makes the whole string URL-encoded as UTF-8, e.g. 'a\tb' becomes 'a%09b'
     * while 'a b' stays unchanged; null becomes the text 'null'.
     */
    private fun encodeValue(value: String?): String {
        if (value == null) {
            return "null"
        }
        // 过滤换行符
        var result = value.replace("\n", "")
        var needsEncoding = false
        // 检查是否有控制字符或ASCII码之外的字符
        for (i in result.indices) {
            val c = result[i]
            if (c.code <= 31 || c.code >= 127) {
                needsEncoding = true
                break
            }
        }
        // 如果有，返回utf8 encode的结果
        if (needsEncoding) {
            return URLEncoder.encode(result, "UTF-8")
        }
        return result
    }

    /**
     * 文件上传
     *
     * @param file    上传的文件
     * @param appId     appId
     * @param headerMap header
     */
    private fun postFile(
        file: File, appId: String,
        url: String, headerMap: Map<String, String>,
        onSuccess: (String, name: String, fileLength: Long) -> Unit,
        onFailure: (String) -> Unit,
        deleteOriginal: Boolean
    ) {
        // Takes the text after the last '/', so '/data/logs/log.zip' gives 'log.zip'; a path
        // without '/' is used whole because lastIndexOf returns -1.
        val fileName = file.path.substring(file.path.lastIndexOf("/") + 1)
        val type = "multipart/form-data".toMediaTypeOrNull()
        val body: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("feedbackFile", fileName, file.asRequestBody(type))
            .addFormDataPart("appId", appId).addFormDataPart("userId", headerMap["userId"] ?: "")
            .addFormDataPart("userName", headerMap["userName"] ?: "").addFormDataPart("mobile", headerMap["mobile"] ?: "")
            .addFormDataPart("version", headerMap["version"] ?: "").build()
        val requestBuilder = Request.Builder().url(url)
        for ((key, value) in headerMap) {
            requestBuilder.header(key, encodeValue(value))
        }
        val request = requestBuilder.post(body).build()
        // enqueue returns at once; UploadCallback gets the result on an OkHttp background thread,
        // not the caller's.
        client.newCall(request).enqueue(UploadCallback(onSuccess, fileName, file, deleteOriginal, onFailure))
    }
}
