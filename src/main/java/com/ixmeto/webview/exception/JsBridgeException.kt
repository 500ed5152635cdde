/*
 * Runtime exception with a numeric code; detail repeats the message.
 */
package com.ixmeto.webview.exception

class JsBridgeException(val code: Int, msg: String) : RuntimeException(msg) {
    val detail: String = msg
}
