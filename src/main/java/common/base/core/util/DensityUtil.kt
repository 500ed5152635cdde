/*
 * Converts between px and dp by screen density, rounding by adding 0.5: at density 2.75, 10 dp is
 * 28 px.
 */
package common.base.core.util

import android.content.Context

object DensityUtil {
    fun px2dp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density + 0.5f).toInt()

    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
