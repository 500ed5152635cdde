/*
 * Shows an update prompt with a transparent window background, fed by the four extras that
 * navigate puts on the Intent. onCreate reads those extras back with the same keys, fills in the
 * title and content, and hides the cancel option when the update is forced. Back presses are
 * ignored, so a forced prompt offers only the confirm action, which hands the url to WebLauncher.
 */
package com.ixmeto.xs_webview_plugin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixmeto.library.util.WebLauncher

class UpgradeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_dialog)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        //获取参数渲染UI
        val title = intent.getStringExtra(KEY_TITLE)
        val content = intent.getStringExtra(KEY_CONTENT)
        val url = intent.getStringExtra(KEY_URL)
        // A missing extra reads as false, so the cancel option stays visible unless the caller
        // forces the update.
        val forceUpdate = intent.getBooleanExtra(KEY_FORCE_UPDATE, false)
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_content).text = content
        findViewById<FrameLayout>(R.id.fl_cancel).visibility =
            if (forceUpdate) View.GONE else View.VISIBLE
        //修改dialog的宽度
        val params = window?.attributes
        // For example, at density 2.75 this gives 300 * 2.75 + 0.5 = 825.5, which becomes 825 px.
        params?.width = dip2px(300f)
        window?.setAttributes(params)
        //点击事件
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener { WebLauncher.launch(this,url) }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { finish() }
    }

    private fun dip2px(dpValue: Float): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5 before truncating rounds positive values to the nearest pixel instead of
        // down.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * Back is ignored in every case, so only the cancel option's finish closes this screen.
     */
    override fun onBackPressed() {
        //屏蔽返回键
    }

    companion object {

        private const val KEY_TITLE = "key_title"
        private const val KEY_CONTENT = "key_content"
        private const val KEY_URL = "key_url"
        private const val KEY_FORCE_UPDATE = "key_force_update"

        /**
         * Callers should start the screen through this method so the extras use the keys that
         * onCreate reads.
         */
        fun navigate(
            context: Context,
            title: String,
            content: String,
            url: String,
            forceUpdate: Boolean
        ) {
            val intent = Intent(context, UpgradeActivity::class.java)
            intent.putExtra(KEY_TITLE, title)
            intent.putExtra(KEY_CONTENT, content)
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_FORCE_UPDATE, forceUpdate)
            context.startActivity(intent)
        }
    }
}
