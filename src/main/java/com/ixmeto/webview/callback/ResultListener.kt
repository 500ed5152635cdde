/*
 * A generic one-method listener that receives a single result of type T.
 */
package com.ixmeto.webview.callback

interface ResultListener<T> {
    fun onResult(result: T)
}
