/*
 * Hosts one H5 page in a pooled XSWebView, drives the loading overlay or progress bar, and retries
 * a page that renders blank. Before the web view exists, initData reads the URL and PageConfig
 * from the intent; initView then takes a view from WebViewPool, attaches the SPI plugins and loads
 * the page, and onDestroy hands it back to the pool. Load callbacks feed setLoadProgress,
 * finishLoading and checkOfflinePackage, which share blankCount and loadingFinished. Lifecycle
 * changes reach the page as XSLifeApi script calls and reach the plugins as method calls. Activity
 * and permission results that nothing consumes are re-sent as local broadcasts.
 */
package com.ixmeto.webview.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.gyf.immersionbar.ImmersionBar
import com.ixmeto.library.view.LoadingStateLayout
import com.ixmeto.library.view.TopActionLayout
import com.ixmeto.webview.Anim
import com.ixmeto.webview.WebViewInitializer
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.binding.ActivityWebviewBinding
import com.ixmeto.webview.callback.WebLoadListener
import com.ixmeto.webview.debugpanel.DebugPanel
import com.ixmeto.webview.pool.BlankChecker
import com.ixmeto.webview.pool.ContainerHelper
import com.ixmeto.webview.pool.WebViewPool
import com.ixmeto.webview.plugin.PluginHost
import com.ixmeto.webview.plugin.Plugin as IApi
import com.ixmeto.webview.plugin.ToolBarPlugin
import com.ixmeto.webview.config.DebugConfig
import com.ixmeto.webview.bridge.JsBridgeMonitor
import com.ixmeto.webview.util.JsBridgeCaller
import lib.common.core.base.BaseActivity
import lib.common.core.config.theme.ThemeColors
import common.framework.core.util.JsResult
import lib.common.core.util.JsonUtil
import lib.common.core.util.LogUtil
import lib.common.core.util.MainThreadUtil
import lib.common.core.util.ToastUtil
import lib.common.core.util.result.ActivityResultRequester as ActivityResultHelper
import java.io.Serializable
import java.util.ServiceLoader

/**
 * WebView 容器 Activity。
 */
class WebViewActivity : BaseActivity(), PluginHost {

    /** 返回键拦截：true 时 [onBackPressed] 不再执行默认返回逻辑，而是调用 [backInterceptor] */
    private var interceptBack = false

    /** 返回键拦截回调 */
    private var backInterceptor: (() -> Unit)? = null

    private lateinit var pageUrl: String
    private lateinit var pageConfig: PageConfig
    private lateinit var xsWebView: XSWebView
    /**
     * Set when the activity is constructed, so every logged "Cast" is measured from creation
     * rather than from the start of the load.
     */
    private val startTime = System.currentTimeMillis()
    private val tag = WebViewActivity::class.java.simpleName

    /**
     * Number of consecutive blank checks: 1 reloads, 2 reloads with offline packages off, 3 or
     * more shows the error; any non-blank check resets it to 0.
     */
    private var blankCount = 0
    /**
     * Set only by finishLoading in overlay mode, so progress callbacks arriving after the page
     * finished cannot bring the overlay back; reload clears it.
     */
    private var loadingFinished = false
    private var debugPanel: DebugPanel? = null
    /** ToolBar SPI 插件列表 */
    private val configService = ServiceLoader.load(ToolBarPlugin::class.java)
    /**
     * ServiceLoader caches the providers it creates, so each loop over apiServices reaches the
     * same plugin instances for attach, pause, resume, results and detach.
     */
    private val apiServices = ServiceLoader.load(IApi::class.java)

    /**
     * Lazy, so binding.root is created when getContentView first asks for it.
     */
    private val binding: ActivityWebviewBinding by lazy { ActivityWebviewBinding.inflate(layoutInflater) }
    private val loadingLayout: LoadingStateLayout by lazy { LoadingStateLayout(this) }
    private val navBar: TopActionLayout by lazy { TopActionLayout(this) }

    override fun getContentView() = binding.root

    override fun isImmersion(): Boolean = false

    override fun initData() {
        // A missing extra becomes "", which the blank check then rejects.
        pageUrl = intent.getStringExtra(KEY_URL).orEmpty()
        if (pageUrl.isBlank()) {
            ToastUtil.show(this, "跳转地址为空")
            finish()
            return
        }
        // A missing config falls back to the defaults: toolbar shown, progress bar, no headers.
        pageConfig = (intent.getSerializableExtra(KEY_PAGE_CONFIG) ?: PageConfig()) as PageConfig
    }

    override fun initListener() {
        LogUtil.log("$tag initListener Start")

        xsWebView.setJavascriptCloseWindowListener { true }
        xsWebView.setOnLoadListener(object : WebLoadListener {
            override fun onLoadStart(url: String) {
                super.onLoadStart(url)
                LogUtil.log(
                    "$tag onLoadStart Cast:${System.currentTimeMillis() - startTime}" +
                            "ms url:${url} webView:${xsWebView}"
                )
                // DebugConfig keeps these counters across activities, so the average below covers
                // every load start counted so far, not just this page.
                DebugConfig.totalLoadTime += System.currentTimeMillis() - startTime
                DebugConfig.sequence++
                BlankChecker.stop()
                LogUtil.log("$tag onLoadStart Cast Average: ${DebugConfig.totalLoadTime / DebugConfig.sequence}ms CastNum:${DebugConfig.sequence}")
            }

            override fun onLoadFinish(url: String) {
                super.onLoadFinish(url)
                // Only a full 100 counts as finished; an earlier finish callback just stops any
                // blank check still running.
                if (xsWebView.progress > 99) {
                    finishLoading()
                    checkOfflinePackage()
                } else {
                    BlankChecker.stop()
                }
                LogUtil.log(
                    "$tag onLoadFinish Cast:${System.currentTimeMillis() - startTime}" +
                            "ms url:${url} progress:${xsWebView.progress}"
                )
            }

            override fun onProgress(progress: Int) {
                super.onProgress(progress)
                LogUtil.log("$tag onProgress:${progress}")
                // Any progress change means the page is still moving, so a pending blank check is
                // cancelled.
                BlankChecker.stop()
                setLoadProgress(progress)
            }

            override fun onLoadError(message: String) {
                super.onLoadError(message)
                errorLoading(message)
            }
        })
    }

    /** 白屏检测 → 第 1 次重载 / 第 2 次关离线包后重载 / 仍白屏则 errorLoading。 */
    private fun checkOfflinePackage() {
        // The callback may arrive off the main thread, and it touches both the view and
        // blankCount.
        BlankChecker.start(xsWebView) { isBlank ->
            // 切到主线程处理 UI
            MainThreadUtil.runOnUiThread {
                // Progress is checked again because a reload started by an earlier pass may
                // already have dropped it below 100.
                if (isBlank && xsWebView.progress > 99) {
                    blankCount++
                    when (blankCount) {
                        1 -> xsWebView.reload()
                        2 -> {
                            // The second retry turns off offline packages and clears ready before
                            // reloading, so the page is fetched a different way from the first
                            // reload.
                            xsWebView.enableOfflinePackage = false
                            xsWebView.ready = false
                            xsWebView.reload()
                        }
                        else -> errorLoading()
                    }
                } else {
                    blankCount = 0
                    BlankChecker.stop()
                }
            }
        }
    }

    override fun initView() {
        // The pool may hand back a view already loaded for this URL, which is why initUrl is
        // checked below.
        xsWebView = WebViewPool.obtain(this, pageUrl)
        // index 0 在 loadingLayout 之下，loading 显示时盖住 webView
        binding.flContainer.addView(xsWebView, 0)
        // Added after the web view, so the overlay sits on top of it.
        binding.flContainer.addView(loadingLayout)
        // 初始化配置
        setupViews()
        setLoadProgress(0)
        for (servicePlugin in apiServices) {
            // Plugins are attached before the URL loads.
            servicePlugin.attach(this)
        }
        for (toolbarPlugin in configService) {
            toolbarPlugin.init()
        }
        // WebView 尚未加载页面时加载 URL；已加载完成时直接做白屏检测
        if (xsWebView.initUrl.isBlank()) {
            // The headers from PageConfig go only with this first load; reloads do not pass them
            // again.
            xsWebView.loadUrl(pageUrl, pageConfig.headers)
        } else if (xsWebView.progress > 99) {
            finishLoading()
            checkOfflinePackage()
        }
        // Debug mode is on only when the X5 extension is present on the view.
        DebugConfig.debugEnabled = xsWebView.getX5WebViewExtension() != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the slide-in plays.
        overridePendingTransition(Anim.anim_right_in, Anim.anim_stay)
        super.onCreate(savedInstanceState)
        // Registered here and removed in onDestroy.
        WebViewInitializer.callbacks.add(this)
        ContainerHelper.attach(binding.flContainer)
        JsBridgeMonitor.instance.lifecycleListener?.onCreate()
        if (WebViewInitializer.isX5Enabled) {
            debugPanel = DebugPanel.Builder(this)
                .setMode(DebugPanel.PanelMode.NORMAL)
                .build()
        }
    }

    private fun setupViews() {
        binding.xsToolbar.setOnClickRefreshListener {
            JsBridgeCaller.reloadPage(xsWebView)
        }
        for (toolbarPlugin in configService) {
            toolbarPlugin.bindToolBar(binding.xsToolbar)
        }
        val toolbarColor = pageConfig.toolbarColor
        // Example: a null or blank toolbarColor such as "  " falls back to
        // ThemeColors.primaryColor().
        var toolbarColorString = if (toolbarColor.isNullOrBlank()) {
            ThemeColors.primaryColor()
        } else {
            toolbarColor
        }
        if (pageConfig.showToolbar) {
            val immersionBar = ImmersionBar.with(this, false)
            // An exception from these calls is only logged; init() still applies whatever was set.
            try {
                // 状态栏默认颜色配置
                immersionBar.statusBarColor(toolbarColorString)
                immersionBar.fitsSystemWindows(true)
                immersionBar.navigationBarColor(navigationBarColor)
                immersionBar.navigationBarDarkIcon(true)
                immersionBar.statusBarDarkFont(true)
            } catch (e: Exception) {
                LogUtil.log("状态栏配置异常，e = $e")
            }
            immersionBar.init()
            binding.xsToolbar.setToolbarColor(toolbarColorString)
        } else {
            val immersionBar = ImmersionBar.with(this, false)
            immersionBar.navigationBarColor(navigationBarColor)
            immersionBar.navigationBarDarkIcon(true)
            immersionBar.autoDarkModeEnable(true)
            immersionBar.init()
            // With the toolbar hidden, the close and refresh bar lives inside the loading overlay.
            loadingLayout.addView(navBar)
            navBar.setOnCloseClickListener {
                // Pages that send Back to the launcher also refuse this close button and show a
                // toast.
                if (!pageConfig.backToDesktopWhenGoBack) {
                    finish()
                } else {
                    ToastUtil.show(this, "当前页面不允许返回")
                }
            }
            navBar.setOnRefreshClickListener { reload() }
        }
        binding.xsToolbar.visibility = if (pageConfig.showToolbar) View.VISIBLE else View.GONE
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // With enableNavigateBack false, Back is ignored completely.
        if (!enableNavigateBack) {
            return
        }
        if (interceptBack) {
            backInterceptor?.invoke()
            return
        }
        // Web history is used up first; only at the first page does Back leave the activity or go
        // to the launcher.
        if (xsWebView.canGoBack()) {
            xsWebView.goBack()
        } else {
            if (pageConfig.backToDesktopWhenGoBack) {
                // The activity is not finished; the launcher is simply brought to the front.
                goToHome()
            } else {
                JsBridgeMonitor.instance.lifecycleListener?.onBackPressed()
                super.onBackPressed()
            }
        }
    }

    private fun goToHome() {
        val home = Intent(Intent.ACTION_MAIN)
        home.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        home.addCategory(Intent.CATEGORY_HOME)
        startActivity(home)
    }

    /**
     * The default message is shown when the blank retries run out.
     */
    private fun errorLoading(errorMessage: String = "遇到了些小问题\n请稍后重试~") {
        LogUtil.log("$tag errorLoading:$errorMessage")
        // The retry action is offered only while the web view is still usable.
        if (!xsWebView.isDestroyed()) {
            loadingLayout.showError(errorMessage) { reload() }
        } else {
            loadingLayout.showError(errorMessage)
        }
    }

    /**
     * Clearing loadingFinished and showing progress 0 lets the overlay run again for the reload; a
     * destroyed view is left alone.
     */
    private fun reload() {
        if (!xsWebView.isDestroyed()) {
            loadingFinished = false
            setLoadProgress(0)
            xsWebView.reload()
        }
    }

    /**
     * In overlay mode progress 42 shows "加载中 42%" and 100 calls finishLoading; in progress-bar
     * mode every value, 100 included, goes to the bar.
     */
    private fun setLoadProgress(progress: Int = 0) {
        if (!pageConfig.useDefaultLoadingAnim) {
            if (loadingFinished) return
            if (progress > 99) {
                finishLoading()
            } else {
                loadingLayout.showLoading("加载中 $progress%")
            }
        } else {
            binding.webProgress.setProgress(progress)
            binding.webProgress.show()
        }
    }

    private fun finishLoading() {
        if (!pageConfig.useDefaultLoadingAnim) {
            // The overlay shows 99% before it hides, so it never closes on a lower number.
            loadingLayout.showLoading("加载中 99%")
            loadingLayout.hideLoading()
            loadingFinished = true
        } else {
            binding.webProgress.finish()
        }
    }

    override fun onPause() {
        super.onPause()
        // Plugins are notified first, then the page gets its script call.
        for (servicePlugin in apiServices) {
            servicePlugin.onPause()
        }
        // 通知页面生命周期事件
        loadUrlWithScript("XSLifeApi.onPagePause")
    }

    override fun onResume() {
        super.onResume()
        for (servicePlugin in apiServices) {
            servicePlugin.onResume()
        }
        // 通知页面生命周期事件
        loadUrlWithScript("XSLifeApi.onPageResume")
    }

    override fun toBackGround() {
        super.toBackGround()
        // 通知页面应用进入后台
        loadUrlWithScript("XSLifeApi.onAppBackground")
    }

    override fun fromBackGround() {
        super.fromBackGround()
        // 通知页面应用回到前台
        loadUrlWithScript("XSLifeApi.onAppForeground")
    }

    override fun onStart() {
        super.onStart()
        JsBridgeMonitor.instance.lifecycleListener?.onStart()
    }

    override fun onStop() {
        super.onStop()
        JsBridgeMonitor.instance.lifecycleListener?.onStop()
    }

    override fun onDestroy() {
        // 通知页面即将销毁
        loadUrlWithScript("XSLifeApi.onPageDestroy")
        super.onDestroy()
        if (WebViewInitializer.callbacks.contains(this)) {
            WebViewInitializer.callbacks.remove(this)
        }
        for (servicePlugin in apiServices) {
            servicePlugin.onDetach()
        }
        JsBridgeMonitor.instance.lifecycleListener?.onDestroy()
        // Stops any blank check still pending before the view is recycled.
        BlankChecker.stop()
        // Skipped when initData finished early on a blank URL, because initView then never
        // obtained a view.
        if (::xsWebView.isInitialized) WebViewPool.recycle(xsWebView)
    }

    override fun finish() {
        super.finish()
        // Removes the debug panel's floating button, which exists only when X5 is enabled.
        debugPanel?.removeFloatingButton()
        // 退出动画
        overridePendingTransition(Anim.anim_stay, Anim.anim_right_out)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar Home button follows the same path as Back, including the web history
                // and launcher rules.
                onBackPressed()
                super.onOptionsItemSelected(item)
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun provideActivity(): BaseActivity {
        return this
    }

    override fun provideWebView(): XSWebView {
        return xsWebView
    }

    /** 调用页面的 JS 方法，参数为序列化后的空结果 */
    private fun loadUrlWithScript(script: String) {
        // A blank URL finishes in initData, before the web view is obtained.
        if (!::xsWebView.isInitialized) return
        // Each lifecycle script gets one argument: a success result wrapping Unit serialized to
        // JSON.
        xsWebView.sendNativeMessage<Any>(script, arrayOf(JsResult.success(JsonUtil.toJson(Unit))))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Starts false and is ORed, so one plugin returning true marks the result consumed.
        // With no plugins it stays false.
        var consumed = false
        // 先交给 plugin
        for (servicePlugin in apiServices) {
            // The non-short-circuit or lets every plugin see the result even after one has
            // returned true.
            consumed = consumed or servicePlugin.onActivityResult(
                requestCode,
                resultCode,
                data
            )
        }
        // 再交给生命周期监听
        if (256 == resultCode) {
            // A 256 result without data returns here, so neither the listener nor the fallback
            // broadcast sees it.
            if (data == null) {
                return
            }
            consumed = JsBridgeMonitor.instance.lifecycleListener?.onActivityResult(
                requestCode,
                resultCode,
                data
            ) ?: false
        }
        // 未消费，发广播兜底，key = requestCode
        val msg =
            "$tag onActivityResult: consumed = $consumed, requestCode = $requestCode, resultCode = $resultCode, data = $data"
        LogUtil.log(msg)

        if (!consumed) {
            // The fallback broadcast carries the request code, result code and data, so a listener
            // can pick out its own result by request code.
            val broadcastIntent = Intent(LOCAL_BROADCAST_ACTION)
            broadcastIntent.putExtra(LOCAL_BROADCAST_KEY_REQUEST_CODE, requestCode)
            broadcastIntent.putExtra(LOCAL_BROADCAST_KEY_RESULT_CODE, resultCode)
            broadcastIntent.putExtra(
                LOCAL_BROADCAST_KEY_RESULT_DATA,
                data as? Parcelable
            )

            val result = LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)

            LogUtil.log("$tag onActivityResult: 发送广播结果 sendBroadcast = $result")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are always broadcast, whatever any plugin did with them.
        val broadcastIntent = Intent(LOCAL_BROADCAST_PERMISSION_ACTION)
        broadcastIntent.putExtra(LOCAL_BROADCAST_KEY_REQUEST_CODE, requestCode)
        broadcastIntent.putExtra(LOCAL_BROADCAST_KEY_RESULT_PERMISSIONS, permissions)
        broadcastIntent.putExtra(LOCAL_BROADCAST_KEY_RESULT_GRANTS, grantResults)
        val result = LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        LogUtil.log("$tag onRequestPermissionsResult: 发送广播结果 sendBroadcast = $result")
    }

    /** 页面配置：返回按钮、toolbar 样式、请求头、loading 动画 */
    data class PageConfig(
        val backToDesktopWhenGoBack: Boolean = false,
        val showToolbar: Boolean = true,
        val toolbarColor: String? = null,
        val headers: Map<String, String> = hashMapOf(),
        val useDefaultLoadingAnim: Boolean = true,
    ) : Serializable

    /**
     * The broadcast actions and extra keys form the contract with the receivers of these
     * broadcasts.
     */
    companion object {
        private const val KEY_URL = "key_url"
        private const val KEY_PAGE_CONFIG = "key_page_config"
        private const val LOCAL_BROADCAST_ACTION = "com.ixmeto.action.localBoradcast"
        private const val LOCAL_BROADCAST_PERMISSION_ACTION = "com.ixmeto.action.localBoradcast.requestPermission"
        private const val LOCAL_BROADCAST_KEY_REQUEST_CODE = "request_code"
        private const val LOCAL_BROADCAST_KEY_RESULT_CODE = "result_code"
        private const val LOCAL_BROADCAST_KEY_RESULT_DATA = "result_data"
        private const val LOCAL_BROADCAST_KEY_RESULT_PERMISSIONS = "result_permissions"
        private const val LOCAL_BROADCAST_KEY_RESULT_GRANTS = "result_grants"

        /** 按 URL + [PageConfig] 拉起 [WebViewActivity]；非 Activity 上下文时返回 null */
        fun navigate(context: Context, url: String, pageConfig: PageConfig = PageConfig()) =
            with(Intent(context, WebViewActivity::class.java)) {
                LogUtil.log("WebViewActivity navigate:$url")
                putExtra(KEY_URL, url)
                putExtra(KEY_PAGE_CONFIG, pageConfig)
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK and cannot get a result
                // back, so it starts plainly and returns null.
                if (context !is Activity) {
                    LogUtil.log("WebViewActivity navigate context !is Activity")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(this)
                    null
                } else {
                    // From an Activity the page starts for a result with request code 999, and
                    // navigate returns whatever startForResult returns.
                    ActivityResultHelper(context).startForResult(this, 999)
                }
            }
    }
}
