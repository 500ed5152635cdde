/*
 * POSTs the gray parameter JSON to the version endpoint with one lazily built OkHttpClient and
 * reports back through HttpCallback. checkVersion builds the URL and request and enqueues it, so
 * it returns at once. VersionResponseCallback later maps network errors and non-200 codes to
 * onFailure, and a 200 body that Gson parses to onSuccess.
 */
package app.debug.network

import android.util.Log
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 *Description: VersionChecker
 */
object VersionChecker {
    private val client by lazy(::OkHttpClient)

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun checkVersion(
        host: String,
        httpCallback: HttpCallback<VersionResponse>,
        appId: String = GlobalConfig.appPackageName,
        grayParamJson: String
    ) {

        (host + "/api/app/version?appId=${appId}").also {

            // it is host plus the path, e.g. host H and appId p give H/api/app/version?appId=p;
            // appId defaults to the app's package name.
            Log.d("VersionCheckWithGray", "url:$it")
            Log.d("VersionCheckWithGray", "grayParam:$grayParamJson")

            // 创建RequestBody
            val requestBody = grayParamJson.toRequestBody(jsonMediaType)
            // 构建请求
            val request = Request.Builder()
                .url(it)
                .post(requestBody)
                .build()
            // 发送请求
            client.newCall(request).enqueue(VersionResponseCallback(httpCallback))
        }
    }

    private class VersionResponseCallback(private val httpCallback: HttpCallback<VersionResponse>) :
        Callback {
        override fun onFailure(call: Call, e: IOException) {
            httpCallback.onFailure(e)
        }


        override fun onResponse(call: Call, response: Response) {
            val code = response.code
            if (code == 200) {
                val responseBody = response.body
                // A missing body is read as an empty string, which Gson parses to null, so the
                // call ends in onFailure.
                val response = responseBody?.string() ?: ""
                val versionResponse = try {
                    Gson().fromJson(response, VersionResponse::class.java)
                } catch (ex: Exception) {
                    null
                }
                // Unparseable or empty bodies go to onFailure.
                if (versionResponse == null) {
                    httpCallback.onFailure(RuntimeException("unparseable version response:$response"))
                    return
                }

                httpCallback.onSuccess(versionResponse)
            } else {
                // Every status other than exactly 200, including other 2xx codes, is a failure.
                httpCallback.onFailure(RuntimeException("downloadOfflinePackage exception:code$code"))
            }
        }
    }


}
