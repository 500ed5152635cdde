/*
 * Lists three run modes as an enum: OFFLINE, AUTO and ONLINE, in that order.
 */
package com.ixmeto.webview.activity

enum class RunMode {
    OFFLINE,
    AUTO,
    ONLINE
}
