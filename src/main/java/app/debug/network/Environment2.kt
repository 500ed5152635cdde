package app.debug.network

/**
 *利用 enum class 配置URL环境
 * Description: UAT环境 Release环境 URL
 */
enum class Environment2(val url: String) {
    /**
     * Used when Flutter passes ifRelease false or omits it.
     */
    UAT("https://debug-uat.example"),
    RELEASE("https://debug.example")
}
