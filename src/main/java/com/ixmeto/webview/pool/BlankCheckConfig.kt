/*
 * Settings for blank checks: how much to downscale the snapshot, and the white-pixel percentage
 * above which a page counts as blank.
 */
package com.ixmeto.webview.pool

class BlankCheckConfig(
    val scaleRatio: Int = 10,//截图缩放比例
    val checkRate: Double = 99.9//白屏判断百分比
) {
    override fun toString(): String {
        return "BlankCheckConfig:scaleRatio=$scaleRatio, checkRate=$checkRate"
    }
}
