/*
 * Keeps process-wide stacks of Flutter host activities, other activities and JS bridge monitors,
 * with the newest entry at the end of each list. The lists live in the companion object, so every
 * caller shares them, and get() hands out one lazily created instance. Callers push with attach,
 * construct or add calls and pop with detach or remove calls, and lookups return the last entry or
 * null.
 */
package com.ixmeto.xs_webview_plugin.core

import android.app.Activity
import com.ixmeto.webview.bridge.JsBridgeMonitor
import lib.common.core.util.LogUtil

class FlutterLifeCycle {
    companion object {
        /**
         * The SYNCHRONIZED lazy delegate builds the instance once, on the first get() call, even
         * when several threads ask at the same time.
         */
        private val INSTANCE: FlutterLifeCycle by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            FlutterLifeCycle()
        }

        fun get() : FlutterLifeCycle {
            return INSTANCE
        }

        /**
         * Each list is used as a stack: the last element is treated as the current one.
         */
        private val flutterActivityList = arrayListOf<Activity>()
        private val activityList = arrayListOf<Activity>()
        private val jsBridgeMonitorList = arrayListOf<JsBridgeMonitor.InvokeListener>()
    }

    fun attachFlutterActivity(activity: Activity) {
        LogUtil.log("FlutterLifeCycle#attachFlutterActivity, activity = ${activity}")
        flutterActivityList.add(activity)
    }

    fun detachFlutterActivity() {
        // The bottom-most Flutter activity is never popped, so with one entry the list stays as it
        // is.
        if (flutterActivityList.size == 1) {
            LogUtil.log("detach interrupted, size is 1")
            return
        }
        // Pops the newest entry whichever activity is closing, so attach and detach calls must
        // pair up in LIFO order.
        val activity = flutterActivityList.last()
        flutterActivityList.removeAt(flutterActivityList.lastIndex)
        LogUtil.log("FlutterLifeCycle#detachFlutterActivity, activity = ${activity}")
    }

    fun constructJsBridgeMonitor() {
        LogUtil.log("FlutterLifeCycle#attachJsBridgeMonitor")
        jsBridgeMonitorList.add(SimpleJsBridgeMonitor())
    }

    fun detachJsBridgeMonitor() {
        // With zero or one monitors nothing is removed, so the first monitor stays current.
        if (jsBridgeMonitorList.size <= 1) {
            LogUtil.log("detachJsBridgeMonitor interrupted, size is 1")
            return
        }
        val monitor = jsBridgeMonitorList.last()
        jsBridgeMonitorList.removeAt(jsBridgeMonitorList.lastIndex)
        LogUtil.log("FlutterLifeCycle#detachJsBridgeMonitor, monitor = ${monitor}")
    }

    /**
     * Returns null when no Flutter activity has been attached.
     */
    fun flutterActivity(): Activity? {
        val activity = flutterActivityList.lastOrNull()
        LogUtil.log("FlutterLifeCycle#flutterActivity, index = ${flutterActivityList.lastIndex}, activity = ${activity}")
        return activity
    }

    fun currentJsBridgeMonitor(): JsBridgeMonitor.InvokeListener? {
        val monitor = jsBridgeMonitorList.lastOrNull()
        LogUtil.log("FlutterLifeCycle#currentJsBridgeMonitor, monitor = ${monitor}")
        return monitor
    }

    fun addActivity(activity: Activity) {
        activityList.add(activity)
    }

    /**
     * Removes the first equal entry at any position, not just the top one.
     */
    fun removeActivity(activity: Activity) {
        activityList.remove(activity)
    }

    fun topActivity(): Activity? {
        val activity = activityList.lastOrNull()
        LogUtil.log("FlutterLifeCycle#topActivity, index = ${activityList.lastIndex}, activity = ${activity}")
        return activity
    }

    /**
     * Calls finish on every tracked activity but does not clear activityList, so entries stay
     * until removeActivity is called for them.
     */
    fun finishAll() {
        for (a in activityList) {
            a.finish()
        }
    }
}
