/*
 * A coroutine scope in which a SupervisorJob stops one failing child from cancelling the others.
 * Uncaught exceptions go to UncaughtCoroutineExceptionHandler with an optional callback, and
 * close() cancels every child.
 */
package com.ixmeto.offlinemodule.internal.utilities

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

internal class SafeCoroutineScope(
    context: CoroutineContext,
    errorHandler: ((Throwable) -> Unit)? = null
) : CoroutineScope, Closeable {

    override val coroutineContext =
        SupervisorJob().plus(context).plus(UncaughtCoroutineExceptionHandler(errorHandler))

    override fun close() {
        coroutineContext.cancel()
    }
}
