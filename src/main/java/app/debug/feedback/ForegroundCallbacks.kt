/*
 * Tracks whether the app is in the foreground from activity lifecycle events and tells listeners
 * when that changes. A pause queues a background check 200 ms later on the handler, and a resume
 * within that window cancels it, so moving between activities is not reported as going to the
 * background. init creates one shared instance and registers it only on the first call.
 */
package app.debug.feedback

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class ForegroundCallbacks : Application.ActivityLifecycleCallbacks {

    // initPlugin registers this from a resumed activity, so it starts in the foreground.
    private var foreground = true
    private var paused = true
    /**
     * The no-argument Handler binds to the looper of the thread that creates it, so init must run
     * on a looper thread such as the main thread.
     */
    private val handler = Handler()
    /**
     * Copy-on-write lets listeners be added while a dispatch is iterating.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var pendingCheck: Runnable? = null

    fun isForeground(): Boolean {
        return foreground
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        paused = false
        val wasBackground = !foreground
        foreground = true
        // Cancels the check queued by the previous pause, e.g. when one activity pauses and the
        // next resumes within 200 ms.
        pendingCheck?.apply {
            handler.removeCallbacks(this)
        }
        if (wasBackground) {
            for (l in listeners) {
                try {
                    l.onBecameForeground()
                } catch (exc: Exception) {
                    exc.message?.let { Log.i("ForegroundCallbacks", it) }
                }
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        paused = true
        pendingCheck?.apply {
            handler.removeCallbacks(this)
        }
        handler.postDelayed(Runnable {
            dispatchBackground()
        }.apply { pendingCheck = this }, 200)
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * 仅在仍处于前台且已暂停时才切换为后台并通知监听者，过滤掉重复的回调
     */
    private fun dispatchBackground() {
        // paused is false again if an activity resumed after the check was queued, and foreground
        // false means listeners were already told.
        if (isForeground() && paused) {
            foreground = false
            for (l in listeners) {
                try {
                    l.onBecameBackground()
                } catch (exc: Exception) {
                    exc.message?.let { Log.i("ForegroundCallbacks", it) }
                }
            }
        }
    }

    interface Listener {
        fun onBecameForeground()
        fun onBecameBackground()
    }

    companion object {
        private var instance: ForegroundCallbacks? = null
        private fun setInstance(callbacks: ForegroundCallbacks?) {
            instance = callbacks
        }

        /**
         * Later calls return the existing instance and ignore their application argument.
         */
        fun init(application: Application): ForegroundCallbacks? {
            if (instance == null) {
                val callbacks = ForegroundCallbacks()
                setInstance(callbacks)
                application.registerActivityLifecycleCallbacks(callbacks)
            }
            return instance
        }
    }
}
