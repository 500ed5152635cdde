/*
 * Contract between a plugin and its host: a name, attach with a PluginHost, and callbacks for
 * pause, resume, detach and activity results.
 */
package com.ixmeto.webview.plugin

import android.content.Intent

interface Plugin {

    fun getPluginName(): String
    fun attach(api: PluginHost)
    fun onPause()
    fun onResume()
    fun onDetach()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
