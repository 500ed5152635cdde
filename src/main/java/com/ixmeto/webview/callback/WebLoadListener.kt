/*
 * Page-load callbacks with empty defaults, so implementers override only the ones they need.
 */
package com.ixmeto.webview.callback

interface WebLoadListener {

    fun onLoadStart(url: String) {}

    fun onLoadFinish(url: String) {}

    fun onLoadError(message: String) {}

    fun onProgress(progress: Int) {}
}
