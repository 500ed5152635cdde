/*
 * Shared Robolectric helpers for the activity tests. screenHost prepares the app and returns the
 * activity that screens are launched from. opened turns that activity's last started intent into a
 * fully set-up screen, and overlay and texts read what a screen shows. ProgressShadow lets a test
 * choose the progress the web view reports. RecordingPlugin logs plug-in lifecycle calls into one
 * shared list that tests clear and then inspect.
 */
package com.ixmeto.webview.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.ixmeto.library.view.HostActivity
import com.ixmeto.webview.noNetwork
import com.ixmeto.webview.plugin.BasePlugin
import lib.common.core.util.KvStore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** The activity screens are opened from, once the app has set up what they read: the settings
 * store (as WebViewInitializer.init does) and, for X5, no network. */
fun screenHost(): HostActivity {
    val app = RuntimeEnvironment.getApplication()
    // Both steps run before the host starts, so whatever a screen reads at creation finds the
    // settings store ready.
    noNetwork(app)
    KvStore.init(app)
    return HostActivity.start()
}

/** The screen this activity started (navigate), built from the intent it sent, as the system does. */
inline fun <reified T : Activity> Activity.opened(): ActivityController<T> =
    Robolectric.buildActivity(T::class.java, shadowOf(this).nextStartedActivity).setup()

/** The text of the loading overlay (LoadingStateLayout), null while it is hidden. */
fun Activity.overlay() = findViewById<View>(com.ixmeto.library.R.id.loadingLayout).takeIf { it.isShown }
    ?.findViewById<TextView>(com.ixmeto.library.R.id.tv_title)?.text?.toString()

/** The texts of the TextViews in this view, depth first: a list row by row. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The page's load progress as the web view reports it (a plain ShadowWebView answers 0). */
@Implements(WebView::class)
class ProgressShadow : ShadowWebView() {
    @Implementation
    fun getProgress() = progress

    companion object {
        /**
         * A single value shared by every ProgressShadow and kept between tests, so test classes
         * reset it before use.
         */
        var progress = 0
    }
}

/** A JS API registered for the tests (src/test/plugins/META-INF/services): records the calls
 * (marked when they reach an instance never attached); it handles the results of request 9. */
class RecordingPlugin : BasePlugin() {
    /**
     * The suffix added to every recorded call. onAttached clears it, so calls on an instance that
     * was never attached end in " unattached".
     */
    private var unattached = " unattached"
    override fun getPluginName() = "testApi"
    override fun onAttached() { unattached = ""; calls += "attach" }
    override fun onResume() { calls += "resume$unattached" }
    override fun onPause() { calls += "pause$unattached" }
    /**
     * Returns true (handled) only for request 9 on an attached instance, but records every result
     * either way: request 7 logs "result 7" and returns false.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        (unattached.isEmpty() && requestCode == 9).also { calls += "result $requestCode$unattached" }
    override fun onDetach() { calls += "detach" }

    companion object {
        /**
         * One list for all instances and all tests.
         */
        val calls = mutableListOf<String>()
    }
}
