/*
 * Hosts a mini program inside a pooled web view, either loading a web address directly or
 * downloading an offline module and serving its pages from it. initView attaches the ServiceLoader
 * plugins, then calls initOffline, which builds the module context and subscribes to its load
 * state, before initOnline starts the load or opens the address. The `manifest` field records
 * whether a first load has succeeded: before that, state changes drive the loading overlay and the
 * entry URL; after it, they are reported to `loadListener`. Lifecycle callbacks send page events
 * to JavaScript through sendLifeEvent, and activity and permission results go to plugins or out as
 * local broadcasts.
 */
package com.ixmeto.webview.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.coroutineScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import lib.common.core.base.BaseActivity
import lib.common.core.util.JsonUtil
import lib.common.core.util.LogUtil
import common.base.core.util.ResultFactory
import lib.common.core.util.ToastUtil
import lib.common.core.util.result.ActivityResultCall
import lib.common.core.util.result.ActivityResultData as ActivityResult
import lib.common.core.util.result.ActivityResultRequester as ActivityResultHelper
import com.gyf.immersionbar.ktx.immersionBar
import com.ixmeto.library.view.LoadingStateLayout
import com.ixmeto.library.view.TopActionLayout
import com.ixmeto.offlinemodule.ModuleContext
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.data.LoadState
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.of
import com.ixmeto.webview.R
import com.ixmeto.webview.WebViewInitializer
import com.ixmeto.webview.XSWebView
import com.ixmeto.webview.callback.OfflineModuleListener
import com.ixmeto.webview.callback.UrlMapper
import com.ixmeto.webview.callback.WebLoadListener
import com.ixmeto.webview.binding.ActivityMiniAppBinding
import com.ixmeto.webview.debugpanel.DebugPanel
import com.ixmeto.webview.plugin.Plugin
import com.ixmeto.webview.plugin.PluginHost
import com.ixmeto.webview.plugin.ToolBarPlugin
import com.ixmeto.webview.pool.WebViewPool
import com.ixmeto.webview.pool.ContainerHelper
import com.ixmeto.webview.config.DebugConfig
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.ServiceLoader

class MiniProgramActivity : BaseActivity(), PluginHost {

    private lateinit var webView: XSWebView

    private var moduleContext: ModuleContext? = null

    private var loadListener: OfflineModuleListener? = null

    private var manifest: MppManifest? = null

    private var debugPanel: DebugPanel? = null

    private val tag = MiniProgramActivity::class.java.simpleName

    /**
     * Captured when the activity object is constructed, so every timing logged below is measured
     * from creation, reloads included.
     */
    private val startTime = System.currentTimeMillis()

    /**
     * ServiceLoader caches the providers it creates, so later iterations in onActivityResult and
     * onDestroy reach the same instances that initView attached or initialised.
     */
    private val configServices =
        ServiceLoader.load(ToolBarPlugin::class.java)
    private val apiServices = ServiceLoader.load(Plugin::class.java)

    private val binding by lazy { ActivityMiniAppBinding.inflate(layoutInflater) }

    private val loadingView by lazy { LoadingStateLayout(this) }

    private val navBar by lazy { TopActionLayout(this) }

    /**
     * Used whenever progress passes 99 or a module load succeeds; it ends with the overlay hidden,
     * uncovering the web view.
     */
    private fun showNearlyDone() {
        loadingView.showLoading("加载中 99%")

        loadingView.hideLoading()
    }

    private fun initOffline() {
        val offlineMode =
            intent.getSerializableExtra("key_mini_app_offline_mode")

        // In ONLINE mode moduleContext stays null and no module is loaded.
        if (offlineMode == RunMode.ONLINE) {
            return
        }

        // Missing extras fall back to empty strings, except the environment, which defaults to
        // "release".
        val moduleId = intent.getStringExtra("key_mini_app_module_id") ?: ""
        val curPath = intent.getStringExtra("key_mini_app_path") ?: ""
        val env = intent.getStringExtra("key_mini_app_env") ?: "release"
        val version = intent.getStringExtra("key_mini_app_version") ?: ""
        val offlineModule = OfflineModule(moduleId, env, version)

        moduleContext = offlineModule.of(lifecycle.coroutineScope)

        // The flow is collected in the lifecycle scope, so collection stops when the activity is
        // destroyed; it is subscribed here before initOnline calls load(), so no early state is
        // missed.
        moduleContext!!.state().onEach {
            LogUtil.log("$tag moduleContext state=$it, progress=${it.progress}")
            when (it) {
                is LoadState.IDLE -> {

                }
                is LoadState.LOADING -> {
                    // Progress only drives the overlay before the first success; later loads run
                    // without covering a page that is already showing.
                    if (manifest == null) {
                        showProgress(it.progress.toInt())
                    }
                }
                is LoadState.Succeed -> {
                    showNearlyDone()
                    // First success: the current module's manifest is kept and its entry URL is
                    // joined to the path with no separator, e.g. "index.html" and "#/list" give
                    // "index.html#/list".
                    if (manifest == null) {
                        manifest = moduleContext!!.currentModule().mppManifest
                        debugPanel?.setModuleInfo(moduleContext!!.currentModule())
                        webView.loadUrl("${manifest!!.entryUrl}$curPath")
                        LogUtil.log("$tag moduleContext success currentModule == null")
                    } else {
                        // Later successes report to the listener: the current manifest with false
                        // when there is no candidate module, otherwise the candidate's manifest
                        // with true.
                        if (moduleContext!!.candidateModule().mppManifest == null) {
                            loadListener?.onManifestResult(manifest!!, false)
                            LogUtil.log("$tag moduleContext success candidateModule() == null")
                        } else {
                            loadListener?.onManifestResult(
                                moduleContext!!.candidateModule().mppManifest!!, true
                            )
                            LogUtil.log("$tag moduleContext success candidateModule() != null")
                        }
                    }
                }
                is LoadState.Failed -> {
                    if (manifest == null) {
                        // Only AUTO mode falls back to treating the module id as an address; any
                        // other mode shows an error whose retry action calls reload().
                        if (offlineMode == RunMode.AUTO) {
                            if (moduleId.startsWith("http")) {
                                webView.loadUrl(moduleId)
                                LogUtil.log("$tag moduleContext fail mode auto loadUrl")
                            } else {
                                showError("跳转地址不正确")
                                LogUtil.log("$tag moduleContext fail mode auto error url")
                            }
                        } else {
                            showError("小程序下载失败，请重试")
                        }
                    } else {
                        loadListener?.onResourceUpdate("404", "test error")
                    }
                }
            }
        }.launchIn(lifecycle.coroutineScope)
    }

    private fun initOnline() {
        val moduleId = intent.getStringExtra("key_mini_app_module_id") ?: ""
        val offlineMode = intent.getSerializableExtra("key_mini_app_offline_mode") ?: RunMode.ONLINE

        // Also taken when the mode extra is absent, because the default here is ONLINE. The "http"
        // prefix check accepts "https" addresses as well.
        if (offlineMode == RunMode.ONLINE) {
            if (moduleId.startsWith("http")) {
                webView.loadUrl(moduleId)
            } else {
                showError("跳转地址不正确")
                // the 0% state below would cover the error
                return
            }
        } else {
            // The web view asks this mapper for each URL and receives whatever the module context
            // returns for it; before a module context exists the result is null.
            webView.setOfflineFindResListener(object : UrlMapper {
                override fun map(url: String): String? {
                    return moduleContext?.getModuleRes(url)
                }
            })
            // Results of load() arrive through the state collector set up in initOffline, not
            // here.
            moduleContext?.load()
        }
        showProgress()
    }

    /**
     * The exit animation pairs with the entry animation set in onCreate.
     */
    override fun finish() {
        super.finish()
        debugPanel?.removeFloatingButton()
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_right_out)
    }

    override fun fromBackGround() {
        super.fromBackGround()
        sendLifeEvent("XSLifeApi.onAppForeground")
    }

    override fun getContentView(): View = binding.root

    override fun initData() {

    }

    override fun initListener() {
        LogUtil.log("$tag initListener Start")
        webView.setJavascriptCloseWindowListener { true }
        // The listener is registered on the current web view, which is why reload() calls
        // initListener again after creating a new one.
        webView.setOnLoadListener(object : WebLoadListener {
            override fun onLoadError(message: String) {
                super.onLoadError(message)
                showError(message)
            }

            override fun onLoadFinish(url: String) {
                super.onLoadFinish(url)
                // Only a full 100 hides the overlay; lower values leave the last progress text in
                // place.
                if (webView.progress > 99) {
                    showNearlyDone()
                }
                LogUtil.log(
                    "$tag onLoadFinish " +
                            "Cast:${System.currentTimeMillis() - startTime}ms " +
                            "url:$url progress:${webView.progress}"
                )
            }

            override fun onLoadStart(url: String) {
                super.onLoadStart(url)
                LogUtil.log(
                    "$tag onLoadStart " +
                            "Cast:${System.currentTimeMillis() - startTime}ms " +
                            "url:$url webView:$webView"
                )
                // DebugConfig is shared, so the running total and count span every instance of
                // this activity; e.g. starts at 300 ms and 500 ms log an average of 400 ms. The
                // count is raised before the division, so it never divides by zero.
                DebugConfig.totalLoadTime += System.currentTimeMillis() - startTime
                DebugConfig.sequence++
                LogUtil.log(
                    "$tag onLoadStart Cast Average: " +
                            "${DebugConfig.totalLoadTime / DebugConfig.sequence}ms " +
                            "CastNum:${DebugConfig.sequence}"
                )
            }

            override fun onProgress(p: Int) {
                super.onProgress(p)
                LogUtil.log("$tag onProgress:$p")
                showProgress(p)
            }
        })
    }

    override fun initView() {
        // Added at index 0 so the web view sits beneath the loading overlay added next.
        webView = WebViewPool.obtain(this, "")
        binding.flContainer.addView(webView, 0)
        binding.flContainer.addView(loadingView)

        // Plugins are attached before any load starts, so they are in place when the first page
        // runs.
        apiServices.forEach {
            it.attach(this)
        }
        configServices.forEach {
            it.init()
        }


        immersionBar {
            navigationBarColor(navigationBarColor)
            navigationBarDarkIcon(true)
            autoDarkModeEnable(true)
        }

        // The bar lives inside the overlay, so close and refresh stay reachable while loading or
        // after an error.
        loadingView.addView(navBar)
        navBar.setOnCloseClickListener { finish() }
        navBar.setOnRefreshClickListener { reload() }
        // The debug panel exists only when X5 is enabled; every other use goes through
        // `debugPanel?` and is skipped otherwise.
        if (WebViewInitializer.isX5Enabled) {
            debugPanel = DebugPanel.Builder(this).apply {
                setMode(DebugPanel.PanelMode.MINI_PROGRAM)
            }.build()
        }
        // Order matters: initOnline calls load() on the module context that initOffline creates.
        initOffline()
        initOnline()
    }

    override fun isImmersion(): Boolean {
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every attached plugin is offered the result because `or` does not short-circuit. The
        // result counts as consumed if any plugin returns true, and an empty plugin list counts as
        // unconsumed.
        val consumed = apiServices
            .fold(false) { isConsumed, plugin ->
                isConsumed or plugin.onActivityResult(requestCode, resultCode, data)
            }
        LogUtil.log(
            "$tag onActivityResult: " +
                    "consumed = $consumed, requestCode = $requestCode, resultCode = $resultCode, data = $data"
        )
        if (!consumed) {
            // Unconsumed results are rebroadcast locally so receivers outside the plugin list can
            // pick them up. An Intent is Parcelable, so the cast keeps non-null data and passes
            // null through.
            val broadcastIntent = Intent("com.ixmeto.action.localBoradcast")
            broadcastIntent.putExtra("request_code", requestCode)
            broadcastIntent.putExtra("result_code", resultCode)
            broadcastIntent.putExtra("result_data", data as? Parcelable)

            val sendBroadcast = LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
            LogUtil.log("$tag onActivityResult: 发送广播结果 sendBroadcast = $sendBroadcast")
        }
    }

    override fun onBackPressed() {
        // The page hears about every back press, even when back navigation is disabled and nothing
        // else happens.
        sendLifeEvent("XSMiniProgramApi.onBackClick")
        if (!enableNavigateBack) return
        // Steps back through web history first and only leaves the activity when there is none.
        if (webView.canGoBack())
            webView.goBack()
        else
            super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registers the entry animation before the base class runs; the container and the
        // callbacks entry are undone in onDestroy.
        overridePendingTransition(R.anim.anim_right_in, R.anim.anim_stay)
        super.onCreate(savedInstanceState)
        ContainerHelper.attach(binding.flContainer)
        WebViewInitializer.callbacks.add(this)
    }

    override fun onDestroy() {
        // Sent first, while the web view is still live; it is recycled into the pool at the end of
        // this method.
        sendLifeEvent("XSLifeApi.onPageDestroy")
        super.onDestroy()
        if (WebViewInitializer.callbacks.contains(this))
            WebViewInitializer.callbacks.remove(this)
        apiServices.forEach {
            it.onDetach()
        }
        WebViewPool.recycle(
            webView
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button acts as back, and the base class still receives the item afterwards.
        if (item.itemId == android.R.id.home)
            onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        sendLifeEvent("XSLifeApi.onPagePause")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Unlike activity results, permission results are not offered to plugins and are always
        // broadcast.
        val broadcastIntent = Intent("com.ixmeto.action.localBoradcast.requestPermission")
        broadcastIntent.putExtra("request_code", requestCode)
        broadcastIntent.putExtra("result_permissions", permissions)
        broadcastIntent.putExtra("result_grants", grantResults)

        val sendBroadcast = LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
        LogUtil.log("$tag onRequestPermissionsResult: 发送广播结果 sendBroadcast = $sendBroadcast")
    }

    override fun onResume() {
        super.onResume()
        sendLifeEvent("XSLifeApi.onPageResume")
    }

    /**
     * The old view goes back to the pool, while the new one is built directly, not obtained from
     * it. The state collector reads the `webView` field, so its next success loads into the new
     * view.
     */
    fun reload() {
        showProgress()
        // reloading starts as a first load: Succeed loads the entry URL into the new view
        manifest = null
        WebViewPool.recycle(webView)
        webView = XSWebView(this)
        webView.initWebView()
        // initOnline runs before the view is added so the load or address is set up first, and
        // initOffline is not repeated: the existing module context and its collector are reused.
        initOnline()
        binding.flContainer.addView(webView, 0)
        initListener()
    }

    override fun provideActivity(): BaseActivity {
        return this
    }

    override fun provideWebView(): XSWebView {
        return webView
    }

    override fun toBackGround() {
        super.toBackGround()
        sendLifeEvent("XSLifeApi.onAppBackground")
    }

    private fun showError(msg: String) {
        LogUtil.log("$tag errorLoading")
        // A retry action is offered only while the web view is not destroyed; otherwise the error
        // is shown without one.
        if (!webView.isDestroyed()) {
            loadingView.showError(msg) { reload() }
        } else {
            loadingView.showError(msg)
        }
    }

    /**
     * With no argument it shows the 0% loading text; values above 99 hide the overlay instead.
     */
    private fun showProgress(progress: Int = 0) {
        if (progress > 99) {
            showNearlyDone()
        } else {
            loadingView.showLoading("加载中 $progress%")
        }
    }

    private fun sendLifeEvent(method: String) {
        // Every lifecycle event carries one argument: the JSON form of ResultFactory.create(Unit).
        webView.sendNativeMessage<Any>(method, arrayOf(JsonUtil.toJson(ResultFactory.create(Unit))))
    }

    companion object {

        fun navigate(
            context: Context,
            moduleId: String,
            path: String,
            env: String,
            version: String,
            offlineMode: RunMode = RunMode.AUTO
        ): ActivityResultCall<ActivityResult>? {
            LogUtil.log("MiniAppActivity navigate moduleId:$moduleId")
            LogUtil.log("MiniAppActivity navigate path:$path")
            LogUtil.log("MiniAppActivity navigate env:$env")
            LogUtil.log("MiniAppActivity navigate version:$version")
            LogUtil.log("MiniAppActivity navigate offlineMode:$offlineMode")
            // An empty module id stops here with a toast and starts nothing.
            if (TextUtils.isEmpty(moduleId)) {
                ToastUtil.show(context, "跳转失败，moduleId 为空")
                return null
            }
            val intent = Intent(context, MiniProgramActivity::class.java)
            intent.putExtra("key_mini_app_module_id", moduleId)
            intent.putExtra("key_mini_app_path", path)
            intent.putExtra("key_mini_app_env", env)
            intent.putExtra("key_mini_app_version", version)
            // The enum goes in as a Serializable extra, and the == checks on the receiving side
            // still match because enum constants deserialise to the same instances.
            intent.putExtra("key_mini_app_offline_mode", offlineMode)
            // Outside an Activity no result can be returned, so the screen starts in a new task
            // and the caller gets null.
            if (context !is Activity) {
                LogUtil.log("MiniAppActivity navigate context !is Activity")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                return null
            }
            // From an Activity, the screen starts for a result with request code 999, and the call
            // object is returned to the caller.
            return ActivityResultHelper(context).startForResult(intent, 999)
        }
    }

}
