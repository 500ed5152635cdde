/*
 * Global push state; the URLs start empty and Settings starts with its defaults.
 */
package push.plugin.core.config

import com.igexin.sdk.Tag

/**
 * What Dart hands over when it starts push (the push plug-in's "init"): the device, the push
 * settings and the push platform's report URLs.
 */
object Config {
    var deviceId = ""
    var settings = Settings()
    var deviceReportUrl = ""
    var deviceBindUrl = ""
    var deviceUnbindUrl = ""
    var messageEventUrl = ""

    /**
     * Its fields are read-only, so new settings replace the whole Settings; userId, bizType and
     * token default to null.
     */
    class Settings(
        val pushAppId: String = "",
        val appVersion: String = "",
        val userId: String? = null,
        val bizType: String? = null,
        val token: String? = null,
        val alias: String = "",
        val tags: Array<Tag> = emptyArray()
    )
}
