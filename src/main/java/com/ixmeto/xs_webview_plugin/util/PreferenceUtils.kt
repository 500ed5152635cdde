/*
 * Reads and writes strings in the application's Flutter preference file without a Context being
 * passed in.
 */
package com.ixmeto.xs_webview_plugin.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The preferences Flutter's shared_preferences keeps (file FlutterSharedPreferences, keys with the
 * prefix "flutter."), so Dart reads what is stored here. They belong to the running application.
 */
object PreferenceUtils {
    /**
     * Resolved on every access by calling ActivityThread.currentApplication reflectively.
     */
    private val prefs: SharedPreferences
        get() = (Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context)
            .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putStringImmediately(key: String, value: String) {
        // commit writes synchronously, unlike apply, so the value is on disk when this returns.
        prefs.edit().putString(key, value).commit()
    }
}
