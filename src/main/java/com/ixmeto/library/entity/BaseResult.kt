package com.ixmeto.library.entity

/** What a JS API hands back to the page; code 0 and status "success" when it worked. */
data class BaseResult<T>(val message: String, val status: String, val code: Int, val data: T? = null)
