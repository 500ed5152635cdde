/*
 * Sends an ACTION_VIEW intent for the URL and lets the system choose the app that handles it.
 */
package com.ixmeto.library.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a URL in the app that views it (the browser for web addresses). */
object WebLauncher {
    fun launch(context: Context, url: String?) {
        // No NEW_TASK flag is set, so context should be an Activity. With no matching app,
        // startActivity throws ActivityNotFoundException.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
