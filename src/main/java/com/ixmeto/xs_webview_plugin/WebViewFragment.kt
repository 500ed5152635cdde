/*
 * Hosts one web page in a fragment with a toolbar and a progress bar, and acts as the PluginHost
 * for plugins found through ServiceLoader. newInstance stores the url in the arguments.
 * onCreateView binds the views, sets up the web view and its load listener, attaches each plugin
 * except XsStartApi, and then loads the url. Activity results go to those same plugins, and resume
 * and visibility changes reach the page as JS calls. onDestroyView tears the web view down.
 */
package com.ixmeto.xs_webview_plugin

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import lib.common.core.base.BaseActivity as XSBaseActivity
import lib.common.core.config.theme.ThemeColors
import lib.common.core.util.ToastUtil
import com.ixmeto.library.view.WebProgress
import com.ixmeto.library.view.XsToolBar
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.plugin.Plugin as IApi
import com.ixmeto.webview.plugin.PluginHost
import com.ixmeto.webview.callback.WebLoadListener
import com.ixmeto.webview.util.JsBridgeCaller
import java.util.ServiceLoader

class WebViewFragment : Fragment(),PluginHost {
    private lateinit var xsToolbar: XsToolBar
    private lateinit var xsWebView: XSWebView
    private lateinit var webProgress: WebProgress
    /**
     * Filled from the arguments in onCreateView and stays empty until then.
     */
    private var url = ""
    /** ServiceLoader caches its providers, so the results reach the plugins attached here. */
    private val apiServices = ServiceLoader.load(IApi::class.java)

    companion object {
        private const val KEY_URL = "key_url"

        fun newInstance(url: String): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            args.putString(KEY_URL, url)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The views are looked up before the empty-url check, so the lateinit fields are set even
        // on the early return; release in onDestroyView depends on this.
        val view = LayoutInflater.from(context).inflate(
            R.layout.fragment_webview,
            container,
            false
        )
        xsToolbar = view.findViewById(R.id.xsToolbar)
        xsWebView = view.findViewById(R.id.xsWebView)
        webProgress = view.findViewById(R.id.webProgress)
        url = arguments?.getString(KEY_URL).toString()
        // With an empty url, the fragment shows a toast and returns the bare layout. There is no
        // web view setup, no plugin attach, no toolbar config and no load.
        if (TextUtils.isEmpty(url)) {
            ToastUtil.show(requireContext(), "传入的地址为空")
            return view
        }
        webProgress.reset()
        webProgress.setColors(
            Color.parseColor("#FF1CADFF"),
            Color.parseColor("#FF2292FF")
        )
        xsWebView.initWebView()
        xsWebView.setOnLoadListener(object : WebLoadListener {
            override fun onLoadStart(url: String) {
                super.onLoadStart(url)
            }

            override fun onLoadFinish(url: String) {
                webProgress.complete()
            }

            override fun onLoadError(message: String) {
                super.onLoadError(message)
                ToastUtil.show(requireContext(), "加载失败")
            }

            override fun onProgress(progress: Int) {
                // Above 95 the bar is completed instead of set: 96 completes it, while 95 sets it
                // to 95. onLoadFinish also completes it, so whichever comes first ends the bar.
                if (progress > 95) {
                    webProgress.complete()
                } else {
                    webProgress.progress = progress
                }
            }
        })
        // Plugins are attached before loadUrl, so they are in place before the page starts
        // loading.
        apiServices.forEach {
            attachApi(it)
        }
        configToolBar()
        xsWebView.loadUrl(url)
        return view
    }

    private fun attachApi(plugin: IApi) {
        // Matching on the simple class name leaves out XsStartApi. Every other plugin gets this
        // fragment as its host through attach.
        if ("XsStartApi" == plugin.javaClass.simpleName) {
            return
        }
        plugin.attach(this)
    }

    private fun configToolBar() {
        xsToolbar.setOnClickRefreshListener { JsBridgeCaller.reloadPage(xsWebView) }
        xsToolbar.setToolbarColor(
            ThemeColors.toolbarColor(),
        )
        xsToolbar.setLeftButtonVisibility(View.GONE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the plugins attachApi attached get the result: XsStartApi is left out here too.
        apiServices.filter { "XsStartApi" != it.javaClass.simpleName }.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun provideActivity(): XSBaseActivity {
        // The cast throws if the hosting activity is not an XSBaseActivity, or if activity is null
        // because the fragment is detached.
        return activity as XSBaseActivity
    }

    override fun provideWebView(): XSWebView {
        return xsWebView
    }

    fun provideToolbar(): XsToolBar {
        return xsToolbar
    }

    override fun onResume() {
        super.onResume()
        // onCreateView has already run before onResume, so xsWebView is set here. The page gets
        // the onResumePage JS call each time the fragment resumes.
        JsBridgeCaller.callJs(xsWebView, "onResumePage")
    }


    /**
     * 关闭页面时释放
     */
    private fun release() {
        // The Flutter JS interface is removed and JS is turned off before the chrome client is
        // cleared and the child views are removed. The web view is then taken out of its parent
        // before destroy, because WebView.destroy expects a view that is no longer attached to the
        // view system.
        xsWebView.removeJavascriptInterface("Flutter")
        val settings = xsWebView.settings
        settings?.javaScriptEnabled = false
        xsWebView.webChromeClient = null
        xsWebView.removeAllViews()
        xsWebView.release()
        if (xsWebView.parent != null) {
            val viewGroup = xsWebView.parent as ViewGroup
            viewGroup.removeView(xsWebView)
        }
        xsWebView.destroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        release()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // setUserVisibleHint can be called before onCreateView, so this lateinit check keeps
            // callJs from running on an unset xsWebView.
            if (this::xsWebView.isInitialized) {
                JsBridgeCaller.callJs(xsWebView, "onPageSelected")
            }
        }
    }
}
