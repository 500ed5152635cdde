/*
 * Posts JSON with OkHttp on its own threads and returns at once; callers get no answer, so the
 * outcome shows only in the log.
 */
package push.plugin.core.util

import lib.common.core.util.LogUtil as LogUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

object HttpUtils {
    /**
     * One client serves every post, so connections and threads are shared.
     */
    private val client = OkHttpClient()

    /** POSTs [body] as JSON without waiting; the answer is only logged. */
    fun post(url: String, body: Map<String, Any>) {
        // The map becomes a JSON object, so mapOf("id" to 7) gives {"id":7}.
        val json = JSONObject(body).toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        client.newCall(Request.Builder().url(url).post(json).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LogUtils.e("HttpUtils, $url failed: $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after its body is read whole and logged.
                response.use { LogUtils.d("HttpUtils, $url -> ${it.code} ${it.body?.string()}") }
            }
        })
    }
}
