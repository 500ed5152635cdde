/*
 * Checks the order in which BaseActivity calls its hooks. StepsActivity records each hook in
 * steps. A normal start runs content, data, view and listener in that order and puts the content
 * view under android.R.id.content. Calling finish in initData stops the start before view and
 * listener.
 */
package lib.common.core.base

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Each hook appends its name, and initData finishes the activity when the intent has "finish" set.
 */
class StepsActivity : BaseActivity() {
    val steps = ArrayList<String>()
    /**
     * lazy returns the same FrameLayout every time, so the test can find that exact view in the
     * layout.
     */
    val content by lazy { FrameLayout(this) }

    override fun getContentView(): View = content.also { steps.add("content") }
    override fun isImmersion() = true
    override fun initData() {
        steps.add("data")
        if (intent.getBooleanExtra("finish", false)) finish()
    }
    override fun initView() { steps.add("view") }
    override fun initListener() { steps.add("listener") }
}

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun showsContentThenRunsDataViewListener() {
        val activity = Robolectric.buildActivity(StepsActivity::class.java).setup().get()
        assertEquals(listOf("content", "data", "view", "listener"), activity.steps)
        // The content view must be the first child of the platform's content frame.
        assertSame(activity.content, activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0))
    }

    @Test
    fun stopsAfterInitDataWhenFinishing() {
        val intent = Intent().putExtra("finish", true)
        // Creating is enough here, since the content and data hooks run during create.
        val activity = Robolectric.buildActivity(StepsActivity::class.java, intent).create().get()
        assertEquals(listOf("content", "data"), activity.steps)
    }
}
