/*
 * Moves pooled XSWebView instances to the activity that now shows them by swapping the base
 * context of their MutableContextWrapper.
 */
package com.ixmeto.webview.pool

import android.content.MutableContextWrapper
import android.view.ViewGroup
import com.ixmeto.webview.XSWebView

/**
 * The pool builds its web views on the application context: once one is added to a screen's
 * container, [attach] points it at the container's activity (dialogs, back, blank checks need it).
 */
object ContainerHelper {
    fun attach(container: ViewGroup) {
        // Only direct children are checked; a web view nested deeper, or one not built on a
        // MutableContextWrapper, is skipped.
        for (i in 0 until container.childCount) {
            val context = (container.getChildAt(i) as? XSWebView)?.context
            (context as? MutableContextWrapper)?.baseContext = container.context
        }
    }
}
