/*
 * Pairs a pooled WebView with an in-use flag that WebViewPool's obtain and recycle toggle.
 */
package com.ixmeto.webview.pool

import com.ixmeto.webview.XSWebView

class PooledWebView(val webView: XSWebView, var inUse: Boolean)
