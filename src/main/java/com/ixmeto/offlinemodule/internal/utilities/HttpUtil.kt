/*
 * Probes HTTP responses for range support, chunked transfer and length, and closes their bodies.
 */
package com.ixmeto.offlinemodule.internal.utilities

import okhttp3.ResponseBody
import retrofit2.Response

val RANGE_CHECK_HEADER = mapOf("Range" to "bytes=0-")

internal fun Response<*>.isSupportRange(): Boolean {
    // Any one signal is enough: a 206 status, a non-empty Content-Range, or Accept-Ranges equal to
    // bytes.
    return code() == 206 || header("Content-Range").isNotEmpty() || header("Accept-Ranges") == "bytes"
}

internal fun Response<*>.isChunked() = header("Transfer-Encoding") == "chunked"

internal fun Response<*>.contentLength() = header("Content-Length").toLongOrDefault(-1L)

/**
 * Absent headers read as empty strings, so contentLength returns -1 through toLongOrDefault.
 */
private fun Response<*>.header(name: String) = headers()[name] ?: ""

internal fun String.toLongOrDefault(defaultValue: Long) = try {
    toLong()
} catch (e: NumberFormatException) {
    defaultValue
}

fun Response<ResponseBody>.closeQuietly() {
    body()?.closeQuietly()
    errorBody()?.closeQuietly()
}
