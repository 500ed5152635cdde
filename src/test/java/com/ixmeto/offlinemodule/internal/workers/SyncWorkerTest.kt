/*
 * Runs SyncWorker against the loopback server. The first run stores the app manifest served at
 * /offline/app/manifest together with its entry map. The module published beforehand is installed
 * after the second run.
 */
package com.ixmeto.offlinemodule.internal.workers

import com.ixmeto.offlinemodule.OfflineTestEnv
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.isInstalled
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @Test
    fun syncStoresAppManifestAndDownloadsModulesNotInstalled() {
        OfflineTestEnv.start()
        val manifest = MppManifest("synced", "prod", "1.0.0")
        OfflineTestEnv.publish(manifest, OfflineTestEnv.zip(manifest, "a.txt" to "a".toByteArray()))
        val entries = mapOf("https://synced.example/index.html" to "synced")
        // Maps an entry URL to the module id synced; this route answers every manifest request
        // with it.
        OfflineTestEnv.routes["/offline/app/manifest"] = { OfflineTestEnv.json(AppManifest("1.0-sync", entries)) }

        OfflineTestEnv.runWorker(SyncWorker::class.java)
        assertEquals(entries, AppDatabase.instance.appManifestDao().queryAll().first().onlineEntries)

        // the module list is read beside the manifest sync: the next run downloads what it lists
        OfflineTestEnv.runWorker(SyncWorker::class.java)
        // The install can finish after the worker has succeeded, hence the polling.
        OfflineTestEnv.await { manifest.isInstalled() }
    }
}
