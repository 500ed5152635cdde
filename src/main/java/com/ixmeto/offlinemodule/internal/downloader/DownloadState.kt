/*
 * States a download task can be in. Each state is a singleton, and toString gives its simple class
 * name.
 */
package com.ixmeto.offlinemodule.internal.downloader

internal sealed class DownloadState {
    object IDLE: DownloadState()
    object Pending: DownloadState()
    object Downloading: DownloadState()
    object Stopped: DownloadState()
    object Failed: DownloadState()
    object Succeed: DownloadState()


    override fun toString(): String = this::class.java.simpleName
}
