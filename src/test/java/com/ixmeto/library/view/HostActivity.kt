/*
 * Gives view tests a real BaseActivity whose content view is a plain FrameLayout and whose setup
 * hooks do nothing. Views added to root live in an activity that start has already taken through
 * resume.
 */
package com.ixmeto.library.view

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import lib.common.core.base.BaseActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** An app activity (BaseActivity) to put the views in. */
class HostActivity : BaseActivity() {
    /**
     * lazy makes getContentView and the tests use the same FrameLayout instance.
     */
    val root by lazy { FrameLayout(this) }

    override fun getContentView(): View = root
    override fun isImmersion() = false
    override fun initData() {}
    override fun initView() {}
    override fun initListener() {}

    companion object {
        fun start(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    }
}

/**
 * Runs everything posted to the main looper so far.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
