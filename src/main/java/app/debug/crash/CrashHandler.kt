/*
 * Installs a singleton as the process-wide uncaught exception handler. It hands any non-null
 * throwable to CrashCollector, waits, then exits the app. install must run first, because handling
 * reads the context it stores and falls back on the handler it saved.
 */
package app.debug.crash

import android.content.Context
import com.blankj.utilcode.util.AppUtils

class CrashHandler : Thread.UncaughtExceptionHandler {
    private var appContext: Context? = null
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::CrashHandler)
    }

    override fun uncaughtException(thread: Thread?, e: Throwable?) {
        // handleException returns false only for a null throwable, so the earlier handler is
        // reached in that case alone.
        if (handleException(e)) {
            //自己处理
        } else {
            previousHandler?.uncaughtException(thread, e)
        }
    }

    /**
     * @param context app context
     */
    fun install(context: Context) {
        appContext = context
        // Saved before replacing, so the chain can fall back to whatever handler was installed
        // earlier.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    private fun handleException(e: Throwable?): Boolean {
        if (e == null) {
            return false
        }

        CrashCollector.instance.init(appContext!!)
        CrashCollector.instance.onCatchingException(e)

        //处理完成异常后，退出程序
        killProcessDelayed()

        return true
    }

    private fun killProcessDelayed() {
        //等待2s后退出应用
        try {
            // Blocks the crashing thread for 2 s, giving the collector time before AppUtils.exitApp()
            // runs.
            Thread.sleep(2000)
        } catch (ignore: InterruptedException) {
            ignore.printStackTrace()
        }
        AppUtils.exitApp()
    }
}
