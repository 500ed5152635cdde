package com.ixmeto.xs_webview_plugin.core

/** Marks a FlutterMethodApi method that Dart may call by its name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class FlutterMethod
