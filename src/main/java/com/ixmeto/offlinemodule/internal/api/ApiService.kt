/*
 * Declares the offline package server's endpoints for Retrofit: the app manifest, one module's
 * info, and a streamed download from any URL. Replies are parsed by Gson into ApiResponse. One
 * OkHttp client is shared. The service is built lazily on first use and reads the base URL
 * property at that moment.
 */
package com.ixmeto.offlinemodule.internal.api

import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The offline package server. Its base URL is the setting swms.offline.baseUrl.
 */
internal interface ApiService {
    /**
     * A relative path resolved against the base URL; Retrofit requires that base URL to end with a
     * slash.
     */
    @GET("offline/app/manifest")
    suspend fun getAppManifest(
        @Query("platform") platform: String,
        @Query("appId") appId: String,
        @Query("appVersion") appVersion: String,
    ): ApiResponse<AppManifest>

    /**
     * Retrofit leaves out query parameters whose value is null, so a null moduleVersion or
     * grayPayload is simply not sent.
     */
    @GET("offline/module/info")
    suspend fun getModuleInfo(
        @Query("platform") platform: String,
        @Query("appId") appId: String,
        @Query("appVersion") appVersion: String,
        @Query("env") env: String,
        @Query("moduleId") moduleId: String,
        @Query("moduleVersion") moduleVersion: String?,
        @Query("grayPayload") grayPayload: String?,
    ): ApiResponse<MppManifest>

    /**
     * Streaming leaves the body unbuffered so a large package can be read as it arrives. Url
     * replaces the base URL with the full download address, and the caller must close the
     * response.
     */
    @Streaming
    @GET
    suspend fun download(@Url url: String, @HeaderMap headers: Map<String, String>): Response<ResponseBody>
}

/**
 * The client used by the Retrofit instance below.
 */
internal val httpClient = OkHttpClient()

internal val apiService: ApiService by lazy {
    Retrofit.Builder()
        .baseUrl(System.getProperty("swms.offline.baseUrl", "https://offline-module.example/"))
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
