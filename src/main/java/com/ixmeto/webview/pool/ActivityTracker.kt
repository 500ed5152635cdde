/*
 * Turns activity start and stop callbacks into app foreground and background events for a single
 * AppStateListener. register must run before any activity starts, because the listener is lateinit
 * and both callbacks use it.
 */
package com.ixmeto.webview.pool

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Counts the started activities: the app comes to the foreground when the count goes 0 -> 1 and
 * goes to the background when it goes 1 -> 0; the listener gets the activity that did it.
 */
class ActivityTracker : Application.ActivityLifecycleCallbacks {
    interface AppStateListener {
        fun onAppForeground(activity: Activity)
        fun onAppBackground(activity: Activity)
    }

    /**
     * Counts starts minus stops. Switching between two activities keeps it above zero, because the
     * next activity starts before the previous one stops.
     */
    private var started = 0
    private lateinit var listener: AppStateListener

    fun register(app: Application, listener: AppStateListener) {
        this.listener = listener
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) listener.onAppForeground(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) listener.onAppBackground(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
