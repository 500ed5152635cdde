/*
 * Builds a SafeCoroutineScope on the IO dispatcher, so work started through it runs off the main
 * thread.
 */
package com.ixmeto.offlinemodule.internal.utilities

import kotlinx.coroutines.Dispatchers

/**
 * Runs on Dispatchers.IO; the optional handler is passed straight to SafeCoroutineScope.
 */
internal fun ioScope(handler: ((Throwable) -> Unit)? = null): SafeCoroutineScope {
    return SafeCoroutineScope(Dispatchers.IO, handler)
}
