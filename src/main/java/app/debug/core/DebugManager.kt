/*
 * Coordinates the debug plugin. initPlugin copies the caller's environment and user fields into
 * GlobalConfig, sends a version check, installs the crash handler and registers a
 * foreground/background listener. Every version check goes through checkVersion to VersionChecker,
 * and DebugCheckCallback then sets GlobalConfig.isDebugMode. Going to the background dismisses the
 * stored dialog and, with auto upload on, calls uploadLogFile, which works only once debug mode is
 * set. initPlugin must run first, because the other calls read the environment it stores.
 */
package app.debug.core

import android.util.Log
import app.debug.crash.CrashHandler
import app.debug.feedback.FeedbackUploader
import app.debug.feedback.ForegroundCallbacks
import app.debug.network.DebugDialog
import app.debug.network.Environment
import app.debug.network.GlobalConfig
import app.debug.network.GrayConfig
import app.debug.network.HttpCallback
import app.debug.network.VersionChecker
import app.debug.network.VersionResponse
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import lib.common.core.util.MainThreadUtil

/**
 *Description: Debug管理类
 */
object DebugManager {
    /**
     * 插件初始化
     */
    fun initPlugin(
        env: Environment,
        userIdentification: String,
        argsJson: String,
        ifOpenAutoUploadLog: Boolean,
        userId: String,
        userName: String
    ) {
        Log.d("DebugPluginTag", "-----插件开始初始化-----")
        GlobalConfig.environment = env//请求环境
        GlobalConfig.userIdentification = userIdentification//身份
        GlobalConfig.userId = userId//用户id
        GlobalConfig.userName = userName//用户名称
        GlobalConfig.isAutoUpload = ifOpenAutoUploadLog//自动上传日志

        // Runs before the handlers are installed; verbose = true makes this the only check in the
        // class that can open the dialog, while later checks only set debug mode.
        checkVersion(argsJson, null, verbose = true)

        //注册全局崩溃监听器
        CrashHandler.instance.install(ActivityUtils.getTopActivity().application)

        //注册全局生命周期监听器
        val callbacks = ForegroundCallbacks.init(ActivityUtils.getTopActivity().application)
        // ForegroundCallbacks.init may give null, and then no listener is added, so neither
        // foreground checks nor background uploads happen.
        callbacks?.addListener(AppLifecycleListener(argsJson))
    }

    /**
     * 全局生命周期监听器
     */
    private class AppLifecycleListener(private val argsJson: String) : ForegroundCallbacks.Listener {
        override fun onBecameForeground() {
            Log.d("DebugPluginTag", "app 进入前台")

            // Re-sends the gray parameters captured at init, without a dialog; setUserInfo does
            // not change this argsJson, so it keeps the identity passed to initPlugin.
            checkVersion(argsJson, null)
        }

        override fun onBecameBackground() {
            Log.d("DebugPluginTag", "app 进入后台")

            // 关闭 Debug Dialog 弹窗
            DebugManager.dismissDialog()

            // 自动上传日志
            if (GlobalConfig.isAutoUpload) uploadLogFile()
        }
    }

    /**
     * 检查版本
     */
    fun checkVersion(
        grayParamJson: String,
        callback: ((GrayConfig) -> Unit)? = null,
        verbose: Boolean = false
    ) {
        val url = GlobalConfig.environment.url
        Log.d("DebugPluginTag", "-----检查debug状态-----")

        VersionChecker.checkVersion(url, DebugCheckCallback(callback, verbose), grayParamJson = grayParamJson)
    }

    /**
     * 灰度态检查回调类
     */
    private class DebugCheckCallback(
        private val callback: ((GrayConfig) -> Unit)?,
        private val verbose: Boolean
    ) :
        HttpCallback<VersionResponse> {
        override fun onSuccess(data: VersionResponse?) {
            // Content puts the client in debug mode; no config or an empty one leaves it as it is.
            data?.config?.takeUnless { it.content.isNullOrEmpty() }?.let {
                GlobalConfig.isDebugMode = true
                // OkHttp delivers the response on a background thread, so the dialog and the
                // caller's callback go to MainThreadUtil.post instead of running here.
                MainThreadUtil.post {
                    if (verbose) GlobalConfig.currentDialog = DebugDialog(ActivityUtils.getTopActivity(), it.content!!).apply { show() }
                    callback?.invoke(it)
                }
            }
        }

        override fun onFailure(e: Exception?) {
            Log.d("DebugPluginTag", "请求失败: $e")
        }
    }

    /**
     * 关闭 Debug Dialog 弹窗
     */
    fun dismissDialog() {
        GlobalConfig.currentDialog?.dismiss()
    }

    /**
     * 上传日志
     */
    fun uploadLogFile(): Boolean {
        // Returns false without contacting the server until a version check has switched debug
        // mode on.
        if (!GlobalConfig.isDebugMode) {
            Log.d("DebugPluginTag", "app处于非调试模式，不能上传日志")
            return false
        }

        Log.d("DebugPluginTag", "开始上传日志")

        val url = GlobalConfig.environment.url
        val userId = GlobalConfig.userIdentification
        val appPackageName = GlobalConfig.appPackageName
        return FeedbackUploader.uploadLogs(userId, appPackageName, url)
    }

    /**
     * 设置用户信息
     */
    fun setUserInfo(userIdentification: String, userId: String, userName: String) {
        GlobalConfig.userIdentification = userIdentification
        GlobalConfig.userId = userId
        GlobalConfig.userName = userName

        // 发起新的请求
        val argsMap = mutableMapOf<String, String>()
        // Only the identity goes into the gray parameters, e.g. identity u1 gives
        // {"userIdentification":"u1"}; userId and userName are stored but not sent.
        argsMap["userIdentification"] = userIdentification

        checkVersion(GsonUtils.toJson(argsMap))
    }
}
