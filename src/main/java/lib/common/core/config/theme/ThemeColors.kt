/*
 * Both colours read AppConfig's themeColor on each call, so a change shows at once; it starts as
 * "#FFFFFF".
 */
package lib.common.core.config.theme

import lib.shared.common.config.AppConfig

/** Hex colours of the app theme: the theme colour last set through AppConfig. */
object ThemeColors {
    fun primaryColor(): String = AppConfig.ThemeColors.themeColor

    fun toolbarColor(): String = AppConfig.ThemeColors.themeColor
}
