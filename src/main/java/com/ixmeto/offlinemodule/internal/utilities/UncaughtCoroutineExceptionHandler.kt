/*
 * A coroutine exception handler that prints each uncaught throwable's stack trace and then passes
 * it to the optional callback. SafeCoroutineScope puts it into its context.
 */
package com.ixmeto.offlinemodule.internal.utilities

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class UncaughtCoroutineExceptionHandler(
    private val errorHandler: ((Throwable) -> Unit)? = null
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, throwable: Throwable) {
        throwable.printStackTrace()
        errorHandler?.invoke(throwable)
    }
}
