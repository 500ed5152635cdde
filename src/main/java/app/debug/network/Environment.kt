/*
 * Each constant maps a debug environment to a base URL, and a system property can override that
 * URL at run time.
 */
package app.debug.network

/**
 *利用 enum class 配置URL环境
 * Description: UAT环境 Release环境 URL
 */
enum class Environment(private val namedUrl: String) {
    /**
     * Used when Flutter passes ifRelease false or omits it.
     */
    UAT("https://debug-uat.example"),
    RELEASE("https://debug.example");

    /** Settings swms.debug.uatUrl / swms.debug.releaseUrl, read on each use. */
    val url: String get() = System.getProperty("swms.debug.${name.lowercase()}Url", namedUrl)
}
