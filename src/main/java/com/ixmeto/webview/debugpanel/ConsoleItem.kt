/*
 * Lists the debug panel's actions, each with the label and drawable its row shows; DebugPanel
 * picks which entries appear by mode and switches on them to run each action.
 */
package com.ixmeto.webview.debugpanel

import androidx.annotation.DrawableRes
import com.ixmeto.webview.R

enum class ConsoleItem(val label: String, @DrawableRes val iconRes: Int) {
    DETAIL("详情信息", R.drawable.ic_panel_info),
    SWITCH_VERSION("切换环境", R.drawable.ic_panel_switch),
    REBOOT("重新进入", R.drawable.ic_panel_reboot),
    CLOSE("关闭", R.drawable.ic_panel_close),

    X5_DEBUG("X5调试页", R.drawable.ic_panel_x5debug),
    NATIVE_DEBUG("原生LOG", R.drawable.ic_panel_native_debug),
    CLOSE_DEBUG("关闭\n调试模式", R.drawable.ic_panel_close_debug),
}
