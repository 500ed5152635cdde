/*
 * Global mutable fields, one per H5 page, each empty until a caller assigns it.
 */
package com.ixmeto.xs_webview_plugin.config

/** Addresses of the H5 pages, as Dart's navigateToHomePage last gave them. */
object H5Address {
    var supply = ""
    var materialHandover = ""
    var deliveryTask = ""
    var mine = ""
    var modifyPassword = ""
    var invoiceManual = ""
}
