package com.ixmeto.offlinemodule.internal.downloader

/**
 * One part of a ranged download: contentLength bytes from startOffset, current of them written.
 */
internal data class Range(val startOffset: Long, val contentLength: Long, var current: Long)
