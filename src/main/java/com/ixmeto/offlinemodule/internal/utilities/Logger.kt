/*
 * Mirrors log messages to logcat and, for warnings and errors, to a text file on disk, which it
 * can upload as a multipart form. Callers of w, e and initialize send LogData into a channel. One
 * consumer coroutine, started in init, takes each entry, appends it with a timestamp through
 * doWrite, and calls doUpload when the entry carries an upload type. That consumer handles one
 * entry at a time, so appends and uploads run in send order and never overlap.
 */
package com.ixmeto.offlinemodule.internal.utilities

import android.util.Log
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.ixmeto.offlinemodule.internal.api.httpClient
import com.ixmeto.offlinemodule.internal.appVersion
import com.ixmeto.offlinemodule.internal.applicationContext
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

internal object Logger {

    private const val TAG = "offline_module"
    /**
     * 1024 * 1024 * 2 = 2,097,152 bytes, the size limit that getLogFile checks.
     */
    private const val MAX_BYTES = 1024 * 1024 * 2

    private const val FEEDBACK_DEBUG_URL = "https://feedback-debug.example/api/upload/addFeedback"
    private const val FEEDBACK_RELEASE_URL = "https://feedback.example/api/upload/addFeedback"
    private val NEW_LINE = System.getProperty("line.separator") ?: "\n"
    /**
     * Only now() uses this formatter, and it runs only inside doWrite on the single consumer, so
     * no two calls use it at once.
     */
    private val dateFormat: SimpleDateFormat by lazy {
        SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS",
            Locale.CHINA
        )
    }

    data class LogData(
        val content: String,
        val uploadType: String? = null
    )

    /**
     * No capacity is given, so this is a rendezvous channel: each send suspends until the consumer
     * takes it, which can mean waiting behind an upload.
     */
    internal val channel = Channel<LogData>()

    init {
        ioScope().launch(Dispatchers.IO) {
            channel.consumeEach {
                doWrite(it)
            }
        }
    }

    fun initialize() {
        ioScope().launch {
            // The empty entry still appends a timestamped line, and "normal" makes doWrite upload
            // the whole file with userId "offline_module_normal".
            channel.send(LogData("", uploadType = "normal"))
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String?) {
        msg?.let {
            Log.d("[$TAG][${Thread.currentThread().name}]@$tag", it)
        }
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        msg?.let {
            Log.d("[$TAG][${Thread.currentThread().name}]@$tag", it)
        }
    }

    @JvmStatic
    fun w(tag: String, msg: String?, report: Boolean = false) {
        msg?.let {
            Log.w("[$TAG][${Thread.currentThread().name}]@$tag", it)
            // The send runs in its own coroutine so the caller never suspends. The thread name
            // read here belongs to that coroutine, so the file entry may name another thread than
            // the logcat tag. Passing report = true uploads the file right after this entry is
            // written.
            ioScope().launch {
                channel.send(
                    LogData(
                        "[$TAG][${Thread.currentThread().name}]@$tag: $it",
                        uploadType = if (report) "error" else null
                    )
                )
            }
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String?, report: Boolean = false) {
        msg?.let {
            Log.e("[$TAG][${Thread.currentThread().name}]@$tag", it)
            ioScope().launch {
                channel.send(
                    LogData(
                        "[$TAG][${Thread.currentThread().name}]@$tag: $it",
                        uploadType = if (report) "error" else null
                    )
                )
            }
        }
    }

    private fun now(): String = dateFormat.format(Date())

    private fun doWrite(data: LogData) {
        var file: File? = null
        var fw: FileWriter? = null
        try {
            file = getLogFile()
            fw = FileWriter(file, true)

            // The separator comes before the entry, so the file's first line is empty.
            fw.append("${NEW_LINE}${now()} ${data.content}")
            fw.flush()

            // Closing first puts the appended text on disk before the upload reads the file.
            fw.close()

            if (!data.uploadType.isNullOrEmpty()) {
                doUpload(file, data.uploadType)
            }
        } catch (t: Exception) {
            try {
                fw?.flush()
                fw?.close()
            } catch (e: Exception) {
                // ignored
            }
        }
    }

    /**
     * This blocks the consumer on execute(), so later entries wait until the upload ends. The
     * userId argument receives the upload type, so "error" becomes "offline_module_error".
     */
    private fun doUpload(file: File, userId: String?) {
        try {
            if (!file.isLegalFile()) {
                return
            }
            val requestBody = MultipartBody.Builder().run {
                setType(MultipartBody.FORM)
                addFormDataPart(
                    "feedbackFile",
                    "${System.currentTimeMillis()}.txt",
                    file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                )
                addFormDataPart("appId", applicationContext.packageName)
                addFormDataPart("userId", "offline_module_$userId")
                addFormDataPart("version", appVersion)
                build()
            }

            val httpRequest = Request.Builder().run {
                // A system property with this key replaces FEEDBACK_RELEASE_URL.
                url(System.getProperty("swms.offline.feedbackUrl", FEEDBACK_RELEASE_URL))
                post(requestBody)
                build()
            }
            val response = httpClient.newCall(httpRequest).execute()

            d("Logger", "uploadLogFile() -> response.isSuccessful=${response.isSuccessful}")
            if (response.isSuccessful) {
                val result = Gson().fromJson(response.body?.string(), LogUploadResult::class.java)
                d("Logger", "uploadLogFile() -> result=$result")
                // A null body gives a null result. Unless the body code is 200, the file is kept
                // and the next upload sends it again with more entries.
                if (result != null && result.code == 200) {
                    file.delete()
                }
            }
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    // Returns the last existing log file, emptied when it has reached MAX_BYTES.
    private fun getLogFile(): File {
        val logDirFile = File(LOG_ROOT_DIR)
        if (!logDirFile.exists()) {
            logDirFile.mkdirs()
        }
        var count = 0
        var file = File(logDirFile, String.format("offline_module_%s.txt", count))
        var lastFile: File? = null
        while (file.exists()) {
            lastFile = file
            count++
            file = File(logDirFile, String.format("offline_module_%s.txt", count))
        }
        return if (lastFile != null) {
            // Example: _0 and _1 exist and _1 holds 2 MiB. _1 is deleted and returned, so the entry
            // starts it afresh.
            if (lastFile.length() >= MAX_BYTES) {
                lastFile.delete()
                lastFile
            } else {
                lastFile
            }
        } else {
            file
        }
    }

    @Keep
    data class LogUploadResult(
        @SerializedName("code") val code: Int,
        @SerializedName("message") val message: String
    )
}
