package com.ixmeto.webview.config

import lib.common.core.util.KvStore

object DebugConfig {

    var debugEnabled = false
    var sequence: Int = 0
    var lastTimestamp = 0L
    var defaultIndex = -1
    var indexOverride: Int = -1

    /**
     * Stored under key_debug and false by default; separate from the in-memory debugEnabled flag.
     */
    fun isDebugPersisted(): Boolean {
        return KvStore.getBoolean("key_debug", false)
    }

    fun persistDebug(value: Boolean) {
        KvStore.putBoolean("key_debug", value)
    }
}
