/*
 * Both methods go through the main looper's queue, so blocks posted from one thread run in the
 * order posted; a new Handler is made per call.
 */
package lib.common.core.util

import android.os.Handler
import android.os.Looper

object MainThreadUtil {
    /** Always queues [block] on the main looper. */
    fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** Runs [block] now when on the main thread, else queues it there. */
    fun runOnUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else post(block)
    }
}
