/*
 * A generic one-method callback that receives a single result of type T.
 */
package com.ixmeto.webview.callback

interface ResultCallback<T> {

    fun onResult(result: T)
}
