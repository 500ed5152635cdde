/*
 * Builds a bar with close and refresh icons and forwards their clicks to the caller's listeners,
 * with refresh taps throttled.
 */
package com.ixmeto.library.view

import android.content.Context
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ixmeto.library.R
import lib.common.core.util.LogUtil
import lib.common.core.util.ToastUtil

class TopActionLayout(context: Context) : RelativeLayout(context) {

    private val tag = TopActionLayout::class.java.simpleName


    init {
        initView()
    }

    private fun initView() {
        LogUtil.d("$tag initView")
        id = R.id.topActionLayout
        inflate(context, R.layout.layout_top_action, this)
        LogUtil.d("$tag initView End")

    }

    fun setOnCloseClickListener(listener: OnClickListener) {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(listener)
    }

    fun setOnRefreshClickListener(listener: OnClickListener) {
        // lastTime starts when the listener is set, so taps within the first 3000 ms are also
        // rejected. For example, with the listener set at t=0, a tap at 2500 ms shows the wait
        // toast, and a tap at 3100 ms runs the listener and restarts the window.
        var lastTime = System.currentTimeMillis()

        findViewById<ImageView>(R.id.iv_refresh).setOnClickListener { view ->
            val now = System.currentTimeMillis()
            if (now - lastTime > 3000){
                listener.onClick(view)
                lastTime = now
            }else{
                ToastUtil.show(context, "正在刷新,请稍候")
            }
        }
    }

}
