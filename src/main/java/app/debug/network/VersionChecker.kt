package app.debug.network

import android.util.Log
import m.a0
import m.b0
import m.c0
import m.e_2
import m.f_2
import m.v
import m.x
import java.io.IOException

/**
 *Description: VersionChecker
 */
object VersionChecker {
    /**
     * Created on the first request, then reused for every check.
     */
    private val client by lazy(::x)

    private val jsonMediaType = v.b("application/json; charset=utf-8")

    fun checkVersion(
        host: String,
        httpCallback: HttpCallback<VersionResponse>,
        appId: String = GlobalConfig.appPackageName,
        grayParamJson: String
    ) {

        (host + "/api/app/version?appId=${appId}").also {

            // Logged URL is host + /api/app/version?appId=<package name>; the gray JSON goes in
            // the body.
            Log.d("VersionCheckWithGray", "url:$it")
            Log.d("VersionCheckWithGray", "grayParam:$grayParamJson")

            // 创建RequestBody
            val requestBody = b0.a(jsonMediaType, grayParamJson)
            // 构建请求
            val request = a0.a()
                .b(it)
                .a(requestBody)
                .a()
            // 发送请求
            client.a(request).a(VersionResponseCallback(httpCallback))
        }
    }

    /**
     * Adapts the HTTP client callback to HttpCallback.
     */
    private class VersionResponseCallback(private val httpCallback: HttpCallback<VersionResponse>) :
        f_2 {
        /**
         * Transport errors, such as no connection or a timeout, reach onFailure unchanged.
         */
        override fun a(call: e_2, e: IOException) {
            httpCallback.onFailure(e)
        }


        /**
         * Only status 200 is parsed; any other code goes to onFailure with the code in the
         * message.
         */
        override fun a(call: e_2, response: c0) {
            val code = response.c()
            if (code == 200) {
                val responseBody = response.a()
                // A missing body becomes an empty string before parsing.
                val response = responseBody?.m() ?: ""
                val versionResponse = try {
                    g.g.f.e_2().a(response, VersionResponse::class.java)
                } catch (ex: Exception) {
                    null
                }
                // Unparseable or empty bodies are dropped: neither onSuccess nor onFailure is
                // called.
                if (versionResponse == null) {
                    return
                }

                httpCallback.onSuccess(versionResponse)
            } else {
                httpCallback.onFailure(RuntimeException("downloadOfflinePackage exception:code$code"))
            }
        }
    }


}
