/*
 * Covers content with a white panel that switches between a loading state (spinner and hint) and
 * an error state (error icon, message and an optional retry button). The loadingShown flag lets
 * showLoading and hideLoading skip repeated visibility changes. showError always clears the flag,
 * so a later showLoading enters the loading state again.
 */
package com.ixmeto.library.view

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixmeto.library.R
import lib.common.core.util.LogUtil

class LoadingStateLayout(context: Context) : RelativeLayout(context) {

    private val tag = LoadingStateLayout::class.java.simpleName

    /**
     * True only between showLoading and the next hideLoading or showError.
     */
    private var loadingShown = false

    init {
        initView()
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    fun showLoading(hint: String) {

        // The hint is updated even when loading is already shown, so a second call changes only
        // the text.
        findViewById<TextView>(R.id.tv_title).text = hint
        if (loadingShown) {
            return
        }
        this.visibility = View.VISIBLE
        findViewById<TinyAppLoading>(R.id.loading_view).visibility = View.VISIBLE
        findViewById<Button>(R.id.bt_retry).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_error).visibility = View.GONE

        loadingShown = true
    }

    fun hideLoading() {
        if (!loadingShown) {
            return
        }
        this.visibility = View.GONE
        loadingShown = false
    }

    fun showError(msg: String, listener: OnClickListener? = null) {
        loadingShown = false
        this.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_title).text = msg
        findViewById<TinyAppLoading>(R.id.loading_view).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_error).visibility = View.VISIBLE
        var retryBtn = findViewById<Button>(R.id.bt_retry)
        listener?.let {
            retryBtn.visibility = View.VISIBLE
            retryBtn.setOnClickListener(it)
        } ?: let {
            retryBtn.visibility = View.GONE
        }
    }


    private fun initView() {
        LogUtil.d("$tag initView")
        id = R.id.loadingLayout
        inflate(context, R.layout.layout_tiny_app_loading, this)
        setBackgroundColor(Color.WHITE)
        // Returning true from the touch listener consumes every touch, so taps do not reach views
        // underneath while the panel is visible.
        setOnTouchListener { v, event -> performClick() }
        this.visibility = View.GONE
        LogUtil.d("$tag initView End")

    }
}
