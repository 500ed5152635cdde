/*
 * Holds downloaded and total byte counts plus a chunked flag; percent delegates to ratio.
 */
package com.ixmeto.offlinemodule.internal.downloader

import com.ixmeto.offlinemodule.internal.utilities.ratio

/**
 * totalSize is -1 when the server sends no length (chunked).
 */
internal class Progress(
    var downloadSize: Long = 0L,
    var totalSize: Long = 0L,
    var chunked: Boolean = false,
) {
    /** 0..100 */
    fun percent(): Double = ratio(downloadSize, totalSize)

    /**
     * False whenever totalSize is 0 or -1, so a download of unknown length never reports complete
     * here. For example, 500/500 is complete but 500/-1 is not.
     */
    fun isComplete(): Boolean = totalSize > 0 && downloadSize >= totalSize

    override fun toString() = "Progress($downloadSize/$totalSize, chunked=$chunked)"
}
