/*
 * Shows six H5Address pages in a ViewPager built in code, one WebViewFragment per page; navigate()
 * passes the index of the page to open first.
 */
package com.ixmeto.xs_webview_plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ixmeto.xs_webview_plugin.config.H5Address
import lib.common.core.base.BaseActivity

/** The H5Address pages, each in a WebViewFragment, swiped between; the page asked for is shown first. */
class HomeActivity : BaseActivity() {
    /**
     * FragmentPagerAdapter refuses a pager without an id and uses that id in its fragment tags, so
     * an id is generated.
     */
    private val pager by lazy { ViewPager(this).apply { id = View.generateViewId() } }

    override fun getContentView(): View = pager

    override fun isImmersion() = false

    override fun initData() {}

    @Suppress("DEPRECATION")
    override fun initView() {
        // The order of this list defines the index that navigate() takes: 0 is supply and 5 is
        // invoiceManual.
        val pages = with(H5Address) { listOf(supply, materialHandover, deliveryTask, mine, modifyPassword, invoiceManual) }
        // This adapter tells the fragments when they are selected (setUserVisibleHint).
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount() = pages.size

            override fun getItem(position: Int): Fragment = WebViewFragment.newInstance(pages[position])
        }
        // ViewPager clamps an index outside 0..5 to the nearest page.
        pager.currentItem = intent.getIntExtra(KEY_INDEX, 0)
    }

    override fun initListener() {}

    companion object {
        private const val KEY_INDEX = "key_index"

        fun navigate(context: Context, index: Int) {
            val intent = Intent(context, HomeActivity::class.java).putExtra(KEY_INDEX, index)
            // A context that is not an activity, such as the application, has no task to start in,
            // so NEW_TASK is required.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
