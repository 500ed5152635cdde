/*
 * Base for web view plugins. attach takes the activity and web view from the host, registers the
 * plugin as a JavaScript object under its plugin name, then calls onAttached. All other callbacks
 * do nothing by default. Subclasses get lazily built application context and coroutine scopes for
 * IO and Main work.
 */
package com.ixmeto.webview.plugin

import android.content.Context
import android.content.Intent
import com.ixmeto.webview.XSWebView
import lib.common.core.base.BaseActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * 插件基类
 */
abstract class BasePlugin  : Plugin {

    /**
     * 插件承载的activity
     */
    protected lateinit var mActivity: BaseActivity
    /**
     * 插件承载的webview
     */
    protected lateinit var mWebView: XSWebView

    /**
     * Reading this before attach throws, because mActivity is lateinit.
     */
    protected val applicationContext: Context by lazy { mActivity.applicationContext }
    /**
     * The scope is created on first use and is not tied to the activity's lifecycle here.
     */
    protected val ioScope by lazy { CoroutineScope(Dispatchers.IO) }
    protected val mainScope by lazy { CoroutineScope(Dispatchers.Main) }

    /**
     * Both fields are set before registration and onAttached, so subclasses can use them inside
     * onAttached.
     */
    override fun attach(api: PluginHost) {
        this.mActivity = api.provideActivity()
        this.mWebView = api.provideWebView()

        mWebView.addJavascriptObject(this, this.getPluginName())
        onAttached()
    }

    /**
     * 插件注册到webview后会回调到这个方法里
     */
    open fun onAttached() {
    }

    /**
     * onResume的回调
     */
    override fun onResume() {
    }

    /**
     * onPause的回调
     */
    override fun onPause() {
    }

    /**
     * 分离插件的回调
     */
    override fun onDetach() {

    }

    /**
     * onActivityResult的回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // By default no result is handled; subclasses that act on results override this.
        return false
    }

}
