/*
 * Pairs a module manifest with the resource map resolved so far, if any.
 */
package com.ixmeto.offlinemodule

import com.ixmeto.offlinemodule.internal.data.model.MppManifest

data class ModuleInfo(
    val mppManifest: MppManifest?,
    val activeResourceMap: Map<String, String>? = null,
)
