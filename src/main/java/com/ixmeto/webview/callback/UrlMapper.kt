/*
 * A single method that maps a URL string to another string or to null.
 */
package com.ixmeto.webview.callback

interface UrlMapper {
    //外链替换
    fun map(url: String): String?
}
