/*
 * Checks LoadingStateLayout's two states by the visibility of its parts and the text of its hint.
 * showLoading shows the indicator with the given text, and hideLoading hides the whole layout.
 * showError shows the error image and message, with a retry button only when a retry action is
 * given.
 */
package com.ixmeto.library.view

import android.view.View
import android.widget.TextView
import com.ixmeto.library.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoadingStateLayoutTest {

    @Test
    fun showsLoadingThenErrorWithAndWithoutRetry() {
        val activity = HostActivity.start()
        val layout = LoadingStateLayout(activity)
        // Adding the layout to a running activity puts it in an attached view tree like in the
        // app.
        activity.root.addView(layout)
        val hint = layout.findViewById<TextView>(R.id.tv_title)
        val indicator = layout.findViewById<View>(R.id.loading_view)
        val errorImage = layout.findViewById<View>(R.id.iv_error)
        val retry = layout.findViewById<View>(R.id.bt_retry)

        layout.showLoading("加载中 5%")
        // The order is layout, indicator, error image, retry button.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE),
            listOf(layout.visibility, indicator.visibility, errorImage.visibility, retry.visibility))
        assertEquals("加载中 5%", hint.text.toString())
        layout.hideLoading()
        assertEquals(View.GONE, layout.visibility)

        var retries = 0
        // The trailing lambda is the retry action; each click on the button runs it once.
        layout.showError("加载失败") { retries++ }
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE),
            listOf(layout.visibility, indicator.visibility, errorImage.visibility, retry.visibility))
        assertEquals("加载失败", hint.text.toString())
        retry.performClick()
        assertEquals(1, retries)

        // With no retry action the button is hidden, even though the previous call had made it
        // visible.
        layout.showError("无法重试")
        assertEquals(View.GONE, retry.visibility)
    }
}
