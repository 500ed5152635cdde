package com.ixmeto.offlinemodule.internal.api

/**
 * The offline package server's reply envelope.
 */
internal data class ApiResponse<T>(
    val code: Int,
    val message: String?,
    val data: T?,
)
