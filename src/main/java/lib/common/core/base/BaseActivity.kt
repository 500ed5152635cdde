/*
 * Gives every screen one setup path. A subclass supplies the content view and the init steps, and
 * onCreate calls them after the view is set, so views already exist when they run.
 */
package lib.common.core.base

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar

/**
 * onCreate shows [getContentView], then runs [initData], [initView] and [initListener] in that
 * order; an activity that finishes in initData goes no further.
 */
abstract class BaseActivity : AppCompatActivity() {

    /** A colour resource for the navigation bar. */
    protected open val navigationBarColor: Int = android.R.color.white

    /** Read by the screens' back handling: false ignores the back key. */
    var enableNavigateBack = true

    abstract fun getContentView(): View

    /**
     * Read once, in onCreate; changing the answer later has no effect.
     */
    abstract fun isImmersion(): Boolean

    abstract fun initData()

    abstract fun initView()

    abstract fun initListener()

    /** The app came back to the foreground with this activity on top. */
    open fun fromBackGround() {}

    /** The app went to the background with this activity on top. */
    open fun toBackGround() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getContentView())
        if (isImmersion()) {
            // Without immersion, the status and navigation bars are left as they are.
            ImmersionBar.with(this).transparentStatusBar().navigationBarColor(navigationBarColor).init()
        }
        initData()
        // This check means initView and initListener need not test isFinishing themselves.
        if (isFinishing) return
        initView()
        initListener()
    }
}
