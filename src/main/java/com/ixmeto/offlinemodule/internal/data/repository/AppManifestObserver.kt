/*
 * Mirrors each emitted app manifest list into LocalDataSource.appManifestList by clearing it and
 * adding the new items, then logs the list.
 */
package com.ixmeto.offlinemodule.internal.data.repository

import androidx.lifecycle.Observer
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.utilities.Logger

internal object AppManifestObserver : Observer<List<AppManifest>> {
    override fun onChanged(t: List<AppManifest>) {
        LocalDataSource.appManifestList.apply {
            clear()
            addAll(t)
            Logger.w("LocalDataSource", "observe appManifestList=$this")
        }
    }
}
