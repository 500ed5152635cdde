/*
 * Lets bridge code such as SimpleJsProtocolHandler take any web view through this one call.
 */
package lib.web.bridge.view

/**
 * A web view the JS bridge talks to (XSWebView is one): runs a script in the page and, when
 * given a callback, hands it the script's result.
 */
interface BaseWebView {
    fun executeJavascript(js: String, callback: ((String) -> Unit)? = null)
}
