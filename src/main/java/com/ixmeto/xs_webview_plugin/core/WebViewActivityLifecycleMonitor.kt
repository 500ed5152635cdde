/*
 * Acts only on activity results; every other lifecycle call does nothing.
 */
package com.ixmeto.xs_webview_plugin.core

import android.content.Intent
import com.ixmeto.webview.bridge.JsBridgeMonitor

/** The web screens' lifecycle: a Flutter page they opened that finished with params (256) goes back to Dart. */
class WebViewActivityLifecycleMonitor : JsBridgeMonitor.LifecycleListener() {
    override fun onCreate() {}

    override fun onStart() {}

    override fun onResume() {}

    override fun onPause() {}

    override fun onStop() {}

    override fun onDestroy() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Any other result code returns false, leaving the result unhandled here.
        if (resultCode != 256) return false
        // No Intent, or no such extra, sends null to Dart.
        FlutterBridge.instance().onFlutterPageBack(data?.getStringExtra("key_finish_with_params"))
        return true
    }

    override fun onBackPressed() {}
}
