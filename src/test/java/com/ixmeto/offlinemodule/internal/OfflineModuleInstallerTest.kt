/*
 * Checks the module's content provider. Launched after an app version change, it records the
 * application and the app version and enqueues sync and clean work. It also clears the built-in
 * directory and unpacks again, so the demo's md5 matches the bundled asset zip. Launched again on
 * the same version, it leaves that directory alone and adds no second pending sync.
 */
package com.ixmeto.offlinemodule.internal

import androidx.work.WorkManager
import com.ixmeto.offlinemodule.OfflineTestEnv
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.utilities.BUILD_IN_ROOT_DIR
import com.ixmeto.offlinemodule.internal.workers.CleanWorker
import com.ixmeto.offlinemodule.internal.workers.SyncWorker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineModuleInstallerTest {
    @Test
    fun launchStartsModuleAndUnpacksBuiltInsAfterVersionChangeOnly() {
        OfflineTestEnv.start()
        val app = RuntimeEnvironment.getApplication()
        // A version name that no other test uses, so this launch counts as a version change.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0-installer-test"
        // A stray file in the built-in directory; its removal shows the built-ins were unpacked
        // afresh.
        val marker = File(BUILD_IN_ROOT_DIR, "marker").apply { createNewFile() }

        OfflineTestEnv.launch()

        assertEquals(app, application)
        assertEquals("1.0-installer-test", appVersion)
        val workManager = WorkManager.getInstance(app)
        assertTrue(workManager.getWorkInfosByTag(SyncWorker::class.java.name).get().isNotEmpty())
        assertTrue(workManager.getWorkInfosByTag(CleanWorker::class.java.name).get().isNotEmpty())
        OfflineTestEnv.await { !marker.exists() }
        val demo = OfflineTestEnv.builtInDemo()
        assertEquals(OfflineTestEnv.md5(app.assets.open("offline_resource/demo.zip").readBytes()), demo.md5)
        assertEquals("page/index.html", demo.resourceMap!![demo.entryUrl])
        assertTrue(AppDatabase.instance.appManifestDao().queryAll().any { it.builtIn && "demo" in it.onlineEntries.values })

        marker.createNewFile()
        OfflineTestEnv.launch()
        assertTrue(marker.exists())
        assertEquals(1, workManager.getWorkInfosByTag(SyncWorker::class.java.name).get().count { !it.state.isFinished })
        // Removed so the built-in directory holds only what the module put there.
        marker.delete()
    }
}
