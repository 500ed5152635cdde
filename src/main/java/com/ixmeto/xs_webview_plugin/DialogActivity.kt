/*
 * Activity shown as a dialog and set up entirely from the intent extras that navigate() writes:
 * title, content, whether cancel shows and whether a touch outside closes it. Both buttons only
 * finish, so the caller gets no result saying which one was pressed.
 */
package com.ixmeto.xs_webview_plugin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** A message dialog with UpgradeActivity's look: confirm, or cancel when shown, closes it. */
class DialogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_dialog)
        // Clears the theme's window background, so only the layout itself is drawn behind the
        // content.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra(KEY_TITLE)
        findViewById<TextView>(R.id.tv_content).text = intent.getStringExtra(KEY_CONTENT)
        // Cancel stays hidden unless the extra is true; a missing extra counts as false.
        findViewById<FrameLayout>(R.id.fl_cancel).visibility =
            if (intent.getBooleanExtra(KEY_SHOW_CANCEL, false)) View.VISIBLE else View.GONE
        setFinishOnTouchOutside(intent.getBooleanExtra(KEY_CANCEL_ON_TOUCH_OUTSIDE, false))
        // Fixes the width at 300 dp in pixels, rounded: at density 2.75 that is 825 + 0.5 = 825.5,
        // so 825 px.
        window?.attributes = window?.attributes?.apply { width = (300 * resources.displayMetrics.density + 0.5f).toInt() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { finish() }
    }

    companion object {
        private const val KEY_TITLE = "key_title"
        private const val KEY_CONTENT = "key_content"
        private const val KEY_CANCEL_ON_TOUCH_OUTSIDE = "key_cancel_on_touch_outside"
        private const val KEY_SHOW_CANCEL = "key_show_cancel"

        fun navigate(activity: Activity, title: String, content: String, cancelOnTouchOutside: Boolean, showCancelButton: Boolean) {
            activity.startActivity(Intent(activity, DialogActivity::class.java)
                .putExtra(KEY_TITLE, title)
                .putExtra(KEY_CONTENT, content)
                .putExtra(KEY_CANCEL_ON_TOUCH_OUTSIDE, cancelOnTouchOutside)
                .putExtra(KEY_SHOW_CANCEL, showCancelButton))
        }
    }
}
