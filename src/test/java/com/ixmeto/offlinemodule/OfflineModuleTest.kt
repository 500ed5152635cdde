/*
 * Loads offline modules end to end against the loopback server of OfflineTestEnv: from the
 * built-in install with no listing, by ranged download with progress, and by silent upgrade. It
 * also covers failure on a missing package or a preset md5, and env and version filled in from the
 * grape preferences. start() resets routes, listings and recorded requests before each test, while
 * the module, its database and the published packages last for the whole JVM.
 */
package com.ixmeto.offlinemodule

import android.content.SharedPreferences
import com.ixmeto.offlinemodule.OfflineTestEnv.load
import com.ixmeto.offlinemodule.OfflineTestEnv.publish
import com.ixmeto.offlinemodule.OfflineTestEnv.requests
import com.ixmeto.offlinemodule.OfflineTestEnv.zip
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.LoadState
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.downloader.DownloadTask
import com.ixmeto.offlinemodule.internal.downloader.Progress
import com.ixmeto.offlinemodule.internal.utilities.SpUtil
import com.ixmeto.offlinemodule.internal.utilities.installDir
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineModuleTest {
    @Before
    fun start() = OfflineTestEnv.start()

    @Test
    fun installedModuleLoadsWithoutServerAndResolvesResources() {
        // Waits until the demo package shipped with the app is stored and unpacked; start()
        // cleared the listings, so any info request for it gets 404 and the load must succeed from
        // disk.
        val demo = OfflineTestEnv.builtInDemo()

        val (context, states) = load(OfflineModule("demo", "prod", null))

        assertTrue(states.last() is LoadState.Succeed)
        assertEquals(demo.md5, context.currentModule().mppManifest!!.md5)
        val page = File(demo.installDir(), "page/index.html").path
        // A full URL with a query resolves by its path to the same installed file as the relative
        // path; a path leaving the install directory, or one naming a file not in the package,
        // gives null.
        assertEquals(page, context.getModuleRes("https://demo.example/index.html?v=2"))
        assertEquals(page, context.getModuleRes("page/index.html"))
        assertNull(context.getModuleRes("../x"))
        assertNull(context.getModuleRes("page/missing.js"))
    }

    @Test
    fun missingModuleDownloadsInRangesWithProgress() {
        // 600 KiB of seeded random bytes served with Range support; at the 32 KiB per 100 ms
        // throttle a full body takes about 1.9 s, long enough for progress states above zero.
        val manifest = publish(MppManifest("ranged", "prod", "1.0.0"), zip(MppManifest("ranged", "prod", "1.0.0"),
            "data.bin" to Random(5).nextBytes(600 * 1024)), ranges = true)

        val (context, states) = load(OfflineModule("ranged", "prod", "1.0.0"))

        assertTrue(states.last() is LoadState.Succeed)
        assertEquals(manifest.md5, context.currentModule().mppManifest!!.md5)
        assertTrue(File(manifest.installDir(), "data.bin").isFile)
        assertTrue(states.any { it is LoadState.LOADING && it.progressDesc == "资源下载中" && it.progress > 0 })
        // Only package requests count: one open-ended range from byte 0, and two closed ranges
        // besides.
        val ranges = requests.filter { it.path!!.startsWith("/pkg/") }.map { it.getHeader("Range") }
        assertEquals(listOf("bytes=0-"), ranges.filter { it!!.endsWith("-") })
        assertEquals(2, ranges.count { !it!!.endsWith("-") })
    }

    @Test
    fun silentUpgradeKeepsInstalledModuleAndDownloadsInBackground() {
        val v1 = MppManifest("silent", "prod", "1.0.0")
        publish(v1, zip(v1, "a.txt" to "one".toByteArray()))
        assertTrue(load(OfflineModule("silent", "prod", null)).second.last() is LoadState.Succeed)
        assertEquals(1, requests.count { it.path!!.startsWith("/pkg/") })

        // upgradeStrategy 1 is set only on the listed manifest, not on the one inside the zip; the
        // load still ends on the installed 1.0.0, while 2.0.0 appears in the database later.
        val v2 = MppManifest("silent", "prod", "2.0.0").apply { upgradeStrategy = 1 }
        publish(v2, zip(MppManifest("silent", "prod", "2.0.0"), "a.txt" to "two".toByteArray()))
        val (context, states) = load(OfflineModule("silent", "prod", null))

        assertTrue(states.last() is LoadState.Succeed)
        assertEquals("1.0.0", context.currentModule().mppManifest!!.version)
        OfflineTestEnv.await {
            AppDatabase.instance.mppManifestDao().getSpecifiedModuleByVersion("silent", "prod", "2.0.0").isNotEmpty()
        }
        assertEquals("two", File(v2.installDir(), "a.txt").readText())
    }

    @Test
    fun loadFailsWithoutAnyModuleOrWithWrongMd5() {
        assertTrue(load(OfflineModule("nowhere", "prod", null)).second.last() is LoadState.Failed)

        val bad = MppManifest("bad", "prod", "1.0.0")
        // The md5 is preset, so publish does not compute it from the zip; the load must fail and
        // store no row for the module.
        publish(MppManifest("bad", "prod", "1.0.0").apply { md5 = "0".repeat(32) }, zip(bad, "a.txt" to "x".toByteArray()))
        assertTrue(load(OfflineModule("bad", "prod", null)).second.last() is LoadState.Failed)
        assertTrue(AppDatabase.instance.mppManifestDao().getSpecifiedModule("bad", "prod").isEmpty())
    }

    @Test
    fun progressOfFailedDownloadStopsPolling() = runBlocking<Unit> {
        val task = DownloadTask(MppManifest("gone", "prod", "1.0.0").apply {
            // The download path names a package never published, so the server answers 404.
            downloadPath = OfflineTestEnv.server.url("/pkg/gone.zip").toString() }, this)
        task.run()
        val sent = mutableListOf<Progress>()
        // Collects for 700 ms at most; a single Progress in that time shows the flow reported the
        // failure once and then sent nothing more.
        withTimeoutOrNull(700) { task.progress().toList(sent) }
        assertTrue(task.isFailed)
        assertEquals(1, sent.size)
    }

    @Test
    fun emptyEnvAndVersionFallBackToGrapeSettings() {
        // SpUtil keeps the preferences of the first start (see OfflineTestEnv)
        val grape = SpUtil::class.java.getDeclaredField("grapeSp").apply { isAccessible = true }.get(null) as SharedPreferences
        grape.edit().clear().commit()
        fun sent() = requests.last { it.path!!.startsWith("/offline/module/info") }.requestUrl!!

        // Empty env and null version: the request goes out with env prod and no moduleVersion.
        load(OfflineModule("grape", "", null))
        assertEquals("prod", sent().queryParameter("env"))
        assertNull(sent().queryParameter("moduleVersion"))

        // Null env and empty version now take env, version and gray payload from the global grape
        // settings.
        grape.edit().putString("grape_setting.global_env", "uat").putString("grape_setting.grape_uat", "3.1.0")
            .putString("grape_setting.global_gray", "all-users").commit()
        load(OfflineModule("grape", null, ""))
        assertEquals(listOf("uat", "3.1.0", "all-users"),
            listOf("env", "moduleVersion", "grayPayload").map { sent().queryParameter(it) })

        // A gray payload set for this module wins over the global one, even when env and version
        // are given.
        grape.edit().putString("grape_setting.grape_gray", "grape-users").commit()
        load(OfflineModule("grape", "uat", "3.1.0"))
        assertEquals("grape-users", sent().queryParameter("grayPayload"))
        grape.edit().clear().commit()
    }
}
