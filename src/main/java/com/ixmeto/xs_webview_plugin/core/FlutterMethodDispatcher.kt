/*
 * Implements the Flutter-facing method API. Each annotated method reads named values from
 * CommandParams with a default for each missing key, then does one of three things: it writes
 * shared config (AppConfig, H5Address), starts a screen on top of api.getTopActivity(), or drives
 * the offline package module. Most methods then report through callback.success. State carries
 * over between calls: initOfflinePackage sets offlineModule for updateOfflinePackage, and
 * showLoading sets loadingDialog for dismissLoading. navigateToFlutterPage and finishWithParams
 * work together through the "key_finish_with_params" result extra.
 */
package com.ixmeto.xs_webview_plugin.core

import android.content.Intent
import com.ixmeto.library.view.LoadingDialog
import com.ixmeto.offlinemodule.OfflineModule
import com.ixmeto.offlinemodule.internal.data.LoadState
import com.ixmeto.offlinemodule.of
import com.ixmeto.webview.activity.WebViewActivity
import com.ixmeto.xs_webview_plugin.DialogActivity
import com.ixmeto.xs_webview_plugin.UpgradeActivity
import com.ixmeto.xs_webview_plugin.config.H5Address
import com.ixmeto.xs_webview_plugin.flutter.FakeActivity
import com.ixmeto.xs_webview_plugin.flutter.TransparentFakeActivity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterActivityLaunchConfigs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import lib.shared.common.config.AppConfig
import lib.common.core.util.result.ActivityResultRequester as ActivityStarter

/*
 * flutter方法调用实现类
 */
class FlutterMethodDispatcher private constructor(private val api: Communicator.PluginApi): Communicator.FlutterMethodApi {
    /**
     * Null until initOfflinePackage runs. While it is null, updateOfflinePackage loads nothing.
     */
    private var offlineModule: OfflineModule? = null
    /**
     * Holds only the latest dialog. A second showLoading replaces the reference, so dismissLoading
     * closes only the most recent one.
     */
    private var loadingDialog: LoadingDialog? = null

    companion object {
        fun construct(api: Communicator.PluginApi): FlutterMethodDispatcher {
            return FlutterMethodDispatcher(api)
        }
    }

    /*
     * 跳至flutter页面
     */
    @FlutterMethod
    override fun navigateToFlutterPage(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        val url: String = params.getValue("url", "")
        val data: String = params.getValue("params", "")
        // For example, url "/detail" with params "id=3" gives "/detail?id=3". With no params the
        // route still ends in "?", as in "/detail?".
        val fullUrl = "$url?$data"
        val opaque: Boolean = params.getValue("opaque", true)
        // Pairs each background mode with its host class: opaque (the default) uses FakeActivity
        // and transparent uses TransparentFakeActivity.
        val pageConfig = if (opaque) {
            FlutterActivityLaunchConfigs.BackgroundMode.opaque to
                    FakeActivity::class.java
        } else {
            FlutterActivityLaunchConfigs.BackgroundMode.transparent to
                    TransparentFakeActivity::class.java
        }
        // NewEngineIntentBuilder gives each pushed page its own Flutter engine. The !! throws if
        // no top activity is tracked.
        val intent = FlutterActivity.NewEngineIntentBuilder(pageConfig.second)
            .initialRoute(fullUrl)
            .backgroundMode(pageConfig.first)
            .build(api.getTopActivity()!!)

        ActivityStarter(api.getTopActivity()!!)
            .startForResult(intent, 0)
            .subscribe {
                // The extra is present when the page closed through finishWithParams. It is null
                // when the page closed another way, for example through finish(), and null is
                // passed on as is.
                val finishParams = it.data?.getStringExtra("key_finish_with_params")
                FlutterBridge.instance().onFlutterPageBack(finishParams)
            }
    }

    /*
     * js方法自定义协议：application信息初始化
     */
    @FlutterMethod
    override fun setAppInfo(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        // If a key is missing, the theme color falls back to white and businessType to 0.
        AppConfig.ThemeColors.themeColor = params.getValue("themeColor", "#FFFFFF")
        AppConfig.businessType = params.getValue("businessType", 0)
        callback.success(true)
    }

    /*
     * js方法自定义协议：跳至外置webview
     */
    @FlutterMethod
    override fun navigateToWebViewPage(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        val url: String = params.getValue("url", "")
        val toolbarColor: String = params.getValue("toolbarColor", "#FFFFFF")
        val backToDesktopWhenGoBack: Boolean = params.getValue("backToDesktopWhenGoBack", false)
        val showToolbar: Boolean = params.getValue("showToolbar", false)
        val useDefaultLoadingAnim: Boolean = params.getValue("useDefaultLoadingAnim", true)
        // Missing headers become an empty map, so PageConfig always gets a map.
        val headers: HashMap<String, String> = params.getValue("headers", HashMap<String, String>())
        val pageConfig = WebViewActivity.PageConfig(
            backToDesktopWhenGoBack, showToolbar, toolbarColor, headers, useDefaultLoadingAnim)
        // Whatever api reports back is forwarded to callback unchanged.
        api.navigateToWebViewPage(url, pageConfig) {
            callback.success(it)
        }
    }

    /*
     * js方法自定义协议：关闭当前javascript标注的flutter页面
     */
    @FlutterMethod
    override fun finishWithParams(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        // Defaults to the empty JSON object string, so the launcher always receives a JSON text.
        val finishParams: String = params.getValue("params", "{}")
        val intent = Intent()
        intent.putExtra("key_finish_with_params", finishParams)
        // Result code 256 plus the extra is what navigateToFlutterPage's subscriber reads. Both
        // calls use safe calls, so nothing happens when no top activity exists.
        api.getTopActivity()?.setResult(256, intent)
        api.getTopActivity()?.finish()
    }

    /*
     * js方法自定义协议：关闭当前javascript标注的flutter页面
     */
    @FlutterMethod
    override fun finish(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        // If recursion is false or absent, only the top activity is closed. If it is true, every
        // activity in FlutterLifeCycle's activity list is finished.
        if (params.getValue("recursion", false) == false) {
            api.getTopActivity()?.finish()
        } else {
            FlutterLifeCycle.get().finishAll()
        }
    }

    @FlutterMethod
    override fun setUserInfo(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        // Both values default to empty strings and overwrite any earlier login data.
        AppConfig.ThemeColors.token = params.getValue("token", "")
        AppConfig.ThemeColors.tokenType = params.getValue("tokenType", "")
        callback.success(true)
    }

    @FlutterMethod
    override fun setBaseUrlForRequestProtocol(
        params: Communicator.CommandParams,
        callback: Communicator.InvokeCallback<Any>
    ) {
        AppConfig.ThemeColors.materialBaseUrl = params.getValue("materialBaseUrl", "")
        AppConfig.ThemeColors.tmsBaseUrl = params.getValue("tmsBaseUrl", "")
        callback.success(true)
    }

    @FlutterMethod
    override fun showDialog(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        val title: String = params.getValue("title", "")
        val content: String = params.getValue("content", "")
        val cancelOnTouchOutside: Boolean = params.getValue("cancelOnTouchOutside", false)
        val showCancelButton: Boolean = params.getValue("showCancelButton", false)
        // Throws via !! when no top activity is tracked.
        DialogActivity.navigate(api.getTopActivity()!!, title, content, cancelOnTouchOutside, showCancelButton)
        callback.success(true)
    }

    @FlutterMethod
    override fun showUpdateDialog(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        val title: String = params.getValue("title", "")
        val content: String = params.getValue("content", "")
        val url: String = params.getValue("url", "")
        val forceUpdate: Boolean = params.getValue("forceUpdate", false)
        UpgradeActivity.navigate(api.getTopActivity()!!, title, content, url, forceUpdate)
        callback.success(true)
    }

    @FlutterMethod
    override fun updateOfflinePackage(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        // A mutable flag that the result lambda captures, so the once-only check lasts across
        // emissions.
        val invokeOnce = Ref.BooleanRef()
        // 结果只回调一次，并切回主线程
        val onUpdateResult = { success: Boolean, _: String ->
            api.getTopActivity()?.runOnUiThread {
                // The check and the set both run inside the UI-thread block, so two terminal
                // emissions cannot both reach callback. With no top activity, the block is never
                // posted and callback is not called.
                if (!invokeOnce.element) {
                    invokeOnce.element = true
                    callback.success(success)
                }
            }
        }

        // A fresh scope is created for each update and cancelled after the first terminal state,
        // which also stops the state collector.
        val scope = MainScope()
        offlineModule?.of(scope)?.apply {
            state().onEach {
                // Only Succeed or Failed ends the wait. Any other state is ignored, and success is
                // true only for Succeed.
                if (it is LoadState.Succeed || it is LoadState.Failed) {
                    onUpdateResult(it is LoadState.Succeed, "")
                    scope.cancel()
                }
            }.launchIn(scope)
            // Starts the update whose states the collector above watches.
            load()
        }
    }

    @FlutterMethod
    override fun initOfflinePackage(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        val env: String = params.getValue("env", "")
        val path: String = params.getValue("path", "")
        val appId: String = params.getValue("appId", "")
        // Creating the module also starts a first load in its own MainScope. That scope is not
        // kept, so nothing in this class cancels it.
        offlineModule = OfflineModule(appId, env, null).also { it.of(MainScope()).load() }
        callback.success(true)
    }

    @FlutterMethod
    override fun showLoading(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        // Throws via !! without a top activity and replaces any earlier dialog reference.
        loadingDialog = LoadingDialog(api.getTopActivity()!!).apply { show() }
        callback.success(true)
    }

    @FlutterMethod
    override fun dismissLoading(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        // A safe call makes this a no-op if showLoading never ran. The reference is kept after
        // dismissal.
        loadingDialog?.dismiss()
        callback.success(true)
    }

    @FlutterMethod
    override fun navigateToHomePage(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        val index: Int = params.getValue("index", 0)
        // Every H5Address field is overwritten on each call, and a missing key becomes an empty
        // string.
        H5Address.supply = params.getValue("supply", "")
        H5Address.materialHandover = params.getValue("materialHandover", "")
        H5Address.deliveryTask = params.getValue("deliveryTask", "")
        H5Address.mine = params.getValue("mine", "")
        H5Address.modifyPassword = params.getValue("modifyPassword", "") //修改密码
        H5Address.invoiceManual = params.getValue("invoiceManual", "")
        // index defaults to 0 when absent.
        api.navigateToHomePage(index)
        callback.success(true)
    }

    @FlutterMethod
    override fun navigateToPdfPage(params: Communicator.CommandParams, callback: Communicator.InvokeCallback<Any>) {
        val url: String = params.getValue("url", "")
        api.navigateToPdfPage(url)
        callback.success(true)
    }
}
