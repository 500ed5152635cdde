/*
 * Opens MiniProgramInfoActivity with a ModuleInfo turned into JSON, then reads every TextView in
 * the info list depth first with texts(). The expected list gives a label and a value for each
 * manifest field, then a heading, then the entry URL paired with its local file from the resource
 * map.
 */
package com.ixmeto.webview.activity

import androidx.recyclerview.widget.RecyclerView
import com.ixmeto.library.view.HostActivity
import com.ixmeto.offlinemodule.ModuleInfo
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.webview.R
import lib.common.core.util.JsonUtil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // every row on screen
class MiniProgramInfoActivityTest {
    @Test
    fun showsTheModuleFieldsAndItsActiveResources() {
        val entry = "http://127.0.0.1/mini/index.html"
        val manifest = MppManifest("mini", "prod", "1.0.0").apply {
            entryUrl = entry
            md5 = "5d41402a"
            upgradeStrategy = 1
            builtIn = true
            changelog = "first"
        }
        val host = HostActivity.start()
        // start() sends what navigate built, and opened() builds the screen from the intent the
        // host recorded, as the system would; the !! fails the test if navigate returns null.
        MiniProgramInfoActivity.navigate(host, JsonUtil.toJson(ModuleInfo(manifest, mapOf(entry to "/files/mini/index.html"))))!!.start()
        val activity = host.opened<MiniProgramInfoActivity>().get()

        assertEquals(listOf("基础信息", "ID", "mini", "环境", "prod", "版本", "1.0.0", "入口地址", entry, "MD5", "5d41402a",
            "更新策略", "静默", "是否内置", "是", "更新日志", "first", "正在使用的资源映射", entry, "/files/mini/index.html"),
            activity.findViewById<RecyclerView>(R.id.rv_mini_program_info_list).texts())
    }
}
