/*
 * Marks functions with a runtime-visible annotation that reflection can read.
 */
package com.ixmeto.webview.annotation

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ApiMethod()
