/*
 * Global mutable fields read wherever needed, such as by ThemeColors; themeColor starts as
 * "#FFFFFF", the rest empty or 0.
 */
package lib.shared.common.config

/** Settings the Flutter side hands over (setAppInfo and the login data). */
object AppConfig {
    var businessType = 0

    object ThemeColors {
        var themeColor = "#FFFFFF"
        var token = ""
        var tokenType = ""
        var materialBaseUrl = ""
        var tmsBaseUrl = ""
    }
}
