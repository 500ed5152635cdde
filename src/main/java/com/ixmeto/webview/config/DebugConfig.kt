/*
 * Holds in-memory debug values that reset with the process. Only the debug flag is saved, under
 * "key_debug" in KvStore, and it reads false until saved.
 */
package com.ixmeto.webview.config

import lib.common.core.util.KvStore

object DebugConfig {

    var debugEnabled = false
    var sequence: Int = 0
    var totalLoadTime = 0L
    var buttonX = -1
    var buttonY: Int = -1

    fun isDebugPersisted(): Boolean {
        return KvStore.getBoolean("key_debug", false)
    }

    fun persistDebug(value: Boolean) {
        KvStore.putBoolean("key_debug", value)
    }
}
