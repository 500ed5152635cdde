/*
 * Keeps boolean flags in the private "kv_store" preferences file.
 */
package lib.common.core.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value settings in SharedPreferences; [init] must run first (WebViewInitializer does).
 */
object KvStore {
    /**
     * Reading or writing before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("kv_store", Context.MODE_PRIVATE)
    }

    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) {
        // apply updates the in-memory values at once and writes the file in the background.
        prefs.edit().putBoolean(key, value).apply()
    }
}
