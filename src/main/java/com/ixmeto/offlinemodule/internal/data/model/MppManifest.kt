/*
 * Only moduleId, env and version are constructor properties, so they alone drive the data class's
 * equals, hashCode and toString. copy passes only those three, so the body fields of a copy go
 * back to their defaults.
 */
package com.ixmeto.offlinemodule.internal.data.model

/**
 * One offline package as the server and the package's own mpp.manifest describe it. Equality covers
 * the identifying fields only (the manifest inside a zip cannot hold the zip's md5).
 */
data class MppManifest(
    var moduleId: String = "",
    var env: String = "",
    var version: String = "",
) {
    var entryUrl: String? = null
    /**
     * Together with moduleId and env, md5 forms the key of the mpp_manifest table.
     */
    var md5: String = ""
    var downloadPath: String? = null
    /** 1 = silent: the installed package runs while the new one downloads in the background. */
    var upgradeStrategy: Int = 0
    var changelog: String? = null
    var resourceMap: Map<String, String>? = null
    var ruleMap: Map<String, String>? = null
    var builtIn: Boolean = false
}
