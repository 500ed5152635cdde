/*
 * Callbacks for a manifest result with its success flag, and for a resource update's new version
 * and local directory.
 */
package com.ixmeto.webview.callback

import com.ixmeto.offlinemodule.internal.data.model.MppManifest

interface OfflineModuleListener {
    fun onManifestResult(mppManifest: MppManifest, success: Boolean)

    fun onResourceUpdate(newResVersion: String, localDir: String)
}
