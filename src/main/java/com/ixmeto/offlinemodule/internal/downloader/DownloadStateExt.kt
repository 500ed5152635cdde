package com.ixmeto.offlinemodule.internal.downloader

/**
 * True for every state except Downloading. Pending therefore counts as both ended and started (see
 * isStarted), while Downloading counts only as started.
 */
internal fun DownloadState.isEnd(): Boolean {
    return this is DownloadState.IDLE
            || this is DownloadState.Pending
            || this is DownloadState.Stopped
            || this is DownloadState.Failed
            || this is DownloadState.Succeed
}

internal fun DownloadState.isFailed(): Boolean {
    return this is DownloadState.Failed
}

internal fun DownloadState.isStarted(): Boolean {
    return this is DownloadState.Pending || this is DownloadState.Downloading
}

internal fun DownloadState.isSucceed(): Boolean {
    return this is DownloadState.Succeed
}
