package com.ixmeto.offlinemodule.internal.data.model

/**
 * The app's list of offline packages: online entry url -> moduleId.
 */
data class AppManifest(
    var version: String = "",
    var onlineEntries: Map<String, String> = emptyMap(),
    var builtIn: Boolean = false,
)
