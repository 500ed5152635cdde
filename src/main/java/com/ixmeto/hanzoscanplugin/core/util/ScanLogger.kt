/*
 * Writes debug messages to Logcat under the HanzoScan tag.
 */
package com.ixmeto.hanzoscanplugin.core.util

import android.util.Log

object ScanLogger {
    @JvmStatic
    fun log(message: String) {
        Log.d("HanzoScan", message)
    }
}
