/*
 * Sets up the web view stack in one call. It registers an app-level foreground/background tracker,
 * starts the X5 (TBS) core unless disabled, writes the force-system-webview flag into the TBS
 * debug config files, and then initialises the key-value store, logging how long each step takes.
 * The WebView pool is not set up inline: it starts from X5CoreCallback.onViewInitFinished. As a
 * result, when disableX5 is true this object never initialises the pool. The X5 on/off switch is
 * held separately as a persisted flag through DebugConfig.
 */
package com.ixmeto.webview

import android.app.Activity
import android.app.Application
import android.content.Context
import lib.common.core.base.BaseActivity
import lib.common.core.util.LogUtil
import lib.common.core.util.KvStore as SpUtil
import com.tencent.smtt.sdk.QbSdk
import com.ixmeto.webview.config.DebugConfig
import com.ixmeto.webview.pool.ActivityTracker
import com.ixmeto.webview.pool.WebViewPool
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

object WebViewInitializer {
    private val TAG = WebViewInitializer::class.java.simpleName
    val callbacks: MutableList<BaseActivity> = ArrayList<BaseActivity>()

    fun init(context: Context, poolEnabled: Boolean = true, disableX5: Boolean = false) {
        val start = System.currentTimeMillis()
        // Tracking is only registered when the context is an Application; passing an Activity
        // skips it without any error.
        registerLifecycle(context)
        initX5(context, disableX5, poolEnabled)
        initSpUtil(context)
        val end = System.currentTimeMillis()
        LogUtil.log(TAG + " Init Cast: " + (end - start) + "ms")
    }

    private fun initSpUtil(context: Context) {
        val start = System.currentTimeMillis()
        SpUtil.init(context)
        val end = System.currentTimeMillis()
        LogUtil.log(TAG + " Init SpUtil Cast: " + (end - start) + "ms")
    }

    private fun initX5(context: Context, disableX5: Boolean, poolEnabled: Boolean) {
        val start = System.currentTimeMillis()
        if (!disableX5) {
            val map = HashMap<String, Any?>()
            // These TBS settings are applied before initX5Environment so that they are in place
            // when the core starts.
            map["use_speedy_classloader"] = true
            map["use_dexloader_service"] = true
            QbSdk.initTbsSettings(map)
            QbSdk.initX5Environment(context, X5CoreCallback(start, context, poolEnabled))
        }
        // This runs even when X5 is disabled, so the config files are still written with true in
        // that case.
        applyDebugConfig(context, disableX5)
        val end = System.currentTimeMillis()
        LogUtil.log(TAG + " Init X5 Cast: " + (end - start) + "ms")
    }

    private fun registerLifecycle(context: Context) {
        if (context is Application) {
            ActivityTracker().register(context, ForegroundListener())
        }
    }

    private fun applyDebugConfig(context: Context, disableX5: Boolean) {
        LogUtil.log("$TAG disableX5:$disableX5")
        // The path is built from the parent of filesDir. For example, /data/user/0/pkg/files
        // becomes /data/user/0/pkg/app_tbs/core_private/debug.conf. The 32-bit and 64-bit
        // directories are each updated, and a missing file is skipped.
        val f32 = context.filesDir.path.substring(0, context.filesDir.path.lastIndexOf("/")) + "/app_tbs/core_private/debug.conf"
        updateX5Config(File(f32), disableX5)
        val f64 = context.filesDir.path.substring(0, context.filesDir.path.lastIndexOf("/")) + "/app_tbs_64/core_private/debug.conf"
        updateX5Config(File(f64), disableX5)
    }

    private fun initWebView(context: Context, poolEnabled: Boolean) {
        val start = System.currentTimeMillis()
        WebViewPool.init(context, poolEnabled)
        val end = System.currentTimeMillis()
        LogUtil.log(TAG + " Init WebView Cast: " + (end - start) + "ms")
    }

    /**
     * Reads the flag stored by setX5Enabled; init in this object does not consult it.
     */
    val isX5Enabled: Boolean
        get() {
            return DebugConfig.isDebugPersisted()
        }

    // Sets whether the TBS core is forced to use the system WebView
    private fun updateX5Config(f: File, disable: Boolean) {
        // If the file does not exist, nothing is created or written.
        if (f.exists()) {
            var fis: FileInputStream? = null
            var fos: FileOutputStream? = null
            try {
                fis = FileInputStream(f)
                val prop = Properties()
                prop.load(fis)
                // Opened after loading, since opening for output truncates the file
                fos = FileOutputStream(f)
                // Both keys always receive the same value.
                prop.setProperty("setting_forceUseSystemWebview", disable.toString())
                prop.setProperty("result_systemWebviewForceUsed", disable.toString())
                prop.store(fos, "update x5 core")
            } catch (e: Exception) {
                LogUtil.log("$TAG updateX5Config error ${e.message}")
            } finally {
                fis?.close()
                fos?.close()
            }
        }
    }

    fun setX5Enabled(enabled: Boolean) {
        DebugConfig.persistDebug(enabled)
    }

    /**
     * Forwards app-level foreground and background transitions to the current activity; activities
     * that are not BaseActivity are ignored.
     */
    class ForegroundListener : ActivityTracker.AppStateListener {
        override fun onAppForeground(activity: Activity) {
            if (activity is BaseActivity) {
                activity.fromBackGround()
            }
        }

        override fun onAppBackground(activity: Activity) {
            if (activity is BaseActivity) {
                activity.toBackGround()
            }
        }
    }

    /**
     * startTime is the same value initX5 captured, so the durations logged here count from the
     * start of X5 setup.
     */
    class X5CoreCallback(private val startTime: Long, private val appContext: Context, private val poolEnabled: Boolean) : QbSdk.PreInitCallback {
        override fun onViewInitFinished(isX5: Boolean) {
            val ts = System.currentTimeMillis()
            LogUtil.log("$TAG Init X5 onViewInitFinished isX5:$isX5 Cast: ${ts - startTime}ms")
            // The pool is initialised whether isX5 is true or false, so it is still set up when
            // TBS falls back to the system WebView.
            initWebView(appContext, poolEnabled)
        }

        override fun onCoreInitFinished() {
            val ts = System.currentTimeMillis()
            LogUtil.log("$TAG Init X5 onCoreInitFinished Cast: ${ts - startTime}ms")
        }
    }
}
