/*
 * Keeps reusable XSWebView instances in process-wide lists so that pages can open without building
 * a new WebView each time. Every view is built on a MutableContextWrapper around the application
 * context. obtain swaps in the Activity while the view is in use. recycle swaps the application
 * context back, marks the entry free and trims the idle entries down to one. After each obtain, an
 * idle handler builds a fresh spare for the next request. With pooling disabled, obtain builds and
 * initialises a new view each time and recycle destroys it.
 */
package com.ixmeto.webview.pool

import android.app.Activity
import android.content.Context
import android.content.MutableContextWrapper
import android.os.Looper
import com.ixmeto.webview.XSWebView
import lib.common.core.util.LogUtil

object WebViewPool {

    private val tag = WebViewPool::class.java.simpleName

    /**
     * Tracks entries whether they are in use or idle. After each recycle, trimPool leaves at most
     * one idle entry here.
     */
    private val pool: MutableList<PooledWebView> = ArrayList()

    /**
     * findWebView checks these entries for an initUrl that matches the requested url before it
     * looks at any idle pool entry.
     */
    private val prePool: MutableList<PooledWebView> = ArrayList()

    /**
     * This flag is read on every call, so calling init again with a different value changes how
     * obtain, recycle and both trims behave afterwards.
     */
    private var poolEnabled: Boolean = true

    fun init(context: Context,poolEnabled: Boolean) {
        this.poolEnabled = poolEnabled
        schedulePreBuild(context)
    }

    /**
     * Must run on a thread with a Looper. The handler fires when that queue goes idle, and because
     * buildPreWebView returns false, it runs only once.
     */
    private fun schedulePreBuild(context: Context) = Looper.myQueue()
        .addIdleHandler { buildPreWebView(context) }

    fun obtain(activity: Activity, url: String): XSWebView {
        val t1 = System.currentTimeMillis()
        val webView: XSWebView
        if (poolEnabled) {
            val element = findWebView(activity, url)
            webView = element.webView
            // A blank initUrl means the view has not been set up for a page, so it is initialised
            // here. Otherwise the element is added to pool and removed from prePool.
            if (webView.initUrl.isBlank()) {
                webView.initWebView()
            } else {
                pool.add(element)
                if (prePool.contains(element)) {
                    prePool.remove(element)
                }
            }
            element.inUse = true
            (webView.context as MutableContextWrapper).baseContext = activity
            // Queues another spare for the next obtain and keeps at most one idle entry in
            // prePool.
            schedulePreBuild(activity)
            trimPrePool()
        } else {
            webView = buildWebView(activity).webView
            webView.initWebView()
        }
        val t2 = System.currentTimeMillis()
        LogUtil.log("$tag Get WebView Cast:" + (t2 - t1) + "ms")
        return webView
    }

    fun recycle(webView: XSWebView) {
        if (poolEnabled) {
            // The view is matched by equality. Restoring the application context keeps the idle
            // view from holding the Activity, and clearing inUse makes it available to findWebView
            // again.
            for (pooledWebView: PooledWebView in pool) {
                if (pooledWebView.webView == webView) {
                    (webView.context as MutableContextWrapper).baseContext =
                        webView.context.applicationContext
                    pooledWebView.inUse = false
                    LogUtil.log("$tag recycleWebView $pooledWebView")
                }
            }

            // Trimming after release leaves at most one idle pooled view.
            webView.release()
            trimPool()
        }else{
            webView.destroy()
        }

    }

    /**
     * Checks in order: first a prePool entry whose initUrl equals url, then the first idle pool
     * entry, and otherwise a newly built entry, which is added to pool when pooling is enabled.
     * Example: with no prePool match and one idle pool entry, that idle entry is returned.
     */
    private fun findWebView(context: Context, url: String): PooledWebView {
        LogUtil.log("$tag checkWebView url:$url")
        if (poolEnabled) {
            for (pooledWebView: PooledWebView in prePool.toList()) {
                LogUtil.log("$tag PrePool item:" + pooledWebView.webView.initUrl)
                if (pooledWebView.webView.initUrl == url) {
                    LogUtil.log("$tag Find WebView In PrePool $pooledWebView")
                    return pooledWebView
                }
            }
            for (pooledWebView: PooledWebView in pool.toList()) {
                if (!pooledWebView.inUse) {
                    LogUtil.log("$tag Find WebView In Pool $pooledWebView")
                    return pooledWebView
                }
            }
        }

        LogUtil.log("$tag Not Find WebView In Pool")
        return buildWebView(context)
    }

    /**
     * Returns false so the idle handler is removed after one run. If pooling has been disabled
     * since this was scheduled, the spare is destroyed instead of being kept.
     */
    private fun buildPreWebView(context: Context): Boolean {
        val start = System.currentTimeMillis()
        val createWebView = XSWebView(MutableContextWrapper(context.applicationContext))
        createWebView.clearPage()
        if (poolEnabled){
            val pooledWebView = PooledWebView(createWebView, false)
            pool.add(pooledWebView)
        }else{
            createWebView.destroy()
        }

        val end = System.currentTimeMillis()
        LogUtil.log("$tag buildPreWebView end cast:" + (end - start))
        return false
    }

    private fun buildWebView(context: Context): PooledWebView {
        val webView = XSWebView(MutableContextWrapper(context.applicationContext))
        val pooledWebView = PooledWebView(webView, false)
        if (poolEnabled) {
            pool.add(pooledWebView)
        }
        LogUtil.log("$tag buildWebView $pooledWebView")
        return pooledWebView
    }

    // 只保留一个空闲的 WebView
    private fun trimPool() {
        if (poolEnabled) {
            // Example: idle entries A, B and C in list order give subList(0, 2). A and B are
            // destroyed and removed, and C, the last idle entry, is kept.
            pool.filter { !it.inUse }.run {
                if (this.size > 1) {
                    val list = this.subList(0, size - 1)
                    list.forEach {
                        it.webView.removeAllViews()
                        it.webView.destroy()
                    }
                    pool.removeAll(list)
                    System.gc()
                    LogUtil.log("$tag clearPool $pool")
                }
            }
        }
    }

    // 只保留一个空闲的预加载 WebView
    private fun trimPrePool() {
        if (poolEnabled) {
            // Applies the same rule as trimPool to prePool, and runs after every pooled obtain.
            prePool.filter { !it.inUse }.run {
                if (this.size > 1) {
                    val list = this.subList(0, size - 1)
                    list.forEach {
                        it.webView.removeAllViews()
                        it.webView.destroy()
                    }
                    prePool.removeAll(list)
                    System.gc()
                    LogUtil.log("$tag clearPrePool $prePool")
                }
            }
        }
    }

    /**
     * Drops every entry that wraps this view from both lists but does not release or destroy the
     * view itself.
     */
    fun removeFromPools(webView: XSWebView) {
        if (poolEnabled) {
            pool.removeAll(pool.filter { it.webView == webView })
            prePool.removeAll(prePool.filter { it.webView == webView })
            System.gc()
        }
    }

}
