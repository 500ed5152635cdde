/*
 * Gives a plugin the web view and activity it attaches to.
 */
package com.ixmeto.webview.plugin

import com.ixmeto.webview.XSWebView
import lib.common.core.base.BaseActivity

interface PluginHost {
    fun provideWebView(): XSWebView
    fun provideActivity(): BaseActivity
}
