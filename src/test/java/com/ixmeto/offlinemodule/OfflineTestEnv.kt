/*
 * Plays the server and drives the clock for the offline-module tests. A MockWebServer dispatcher
 * records every request and answers from test routes, published manifests and published zip
 * packages. publish and zip build packages, load runs one module load to its final state, and
 * await drives the main looper while it polls. start() must run before each test: it clears the
 * per-test maps, while the one-time module start it guards stays in place.
 */
package com.ixmeto.offlinemodule

import android.os.Looper
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.Gson
import com.ixmeto.offlinemodule.internal.OfflineModuleInstaller
import com.ixmeto.offlinemodule.internal.data.AppDatabase
import com.ixmeto.offlinemodule.internal.data.LoadState
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.BUILD_IN_ROOT_DIR
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shared by the offline-module tests. The module binds its singletons (database, preferences,
 * directories, WorkManager, Retrofit) to the first start, while Robolectric gives every test a new
 * Application: so the module starts once per JVM, against one loopback server playing the offline
 * package server and the feedback server.
 */
object OfflineTestEnv {
    /**
     * Every request the server receives, in arrival order; tests filter it by path.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    /** path -> response, besides the published modules and packages */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * moduleId -> manifest answered on /offline/module/info; publishing the same moduleId again
     * replaces the earlier manifest.
     */
    private val modules = ConcurrentHashMap<String, MppManifest>()
    /**
     * Package path -> zip bytes and whether Range requests are honoured; start() never clears it,
     * so packages stay served across tests.
     */
    private val packages = ConcurrentHashMap<String, Pair<ByteArray, Boolean>>()
    private var started = false

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Recorded before any routing, so requests that get a 404 also show up in
                // requests.
                requests += request
                val path = request.requestUrl!!.encodedPath
                // Test routes are checked first and override module info and packages alike.
                routes[path]?.let { return it(request) }
                if (path == "/offline/module/info") {
                    modules[request.requestUrl!!.queryParameter("moduleId")]?.let { return json(it) }
                }
                packages[path]?.let { (bytes, ranges) -> return packageResponse(bytes, ranges, request.getHeader("Range")) }
                return MockResponse().setResponseCode(404)
            }
        }
        start()
    }

    /** Starts the module once, as the app does (its provider), and waits for its built-in unpack. */
    fun start() {
        routes.clear()
        modules.clear()
        requests.clear()
        if (started) return
        started = true
        // Set before the module's provider is launched, naming this server's root and its
        // /feedback path.
        System.setProperty("swms.offline.baseUrl", server.url("/").toString())
        System.setProperty("swms.offline.feedbackUrl", server.url("/feedback").toString())
        // Daemon threads, so the WorkManager executors never keep the JVM alive after the tests.
        val daemon = { r: Runnable -> Thread(r, "work-test").apply { isDaemon = true } }
        // WorkManager.initialize may be called only once per process, which the started flag
        // ensures.
        WorkManager.initialize(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor(daemon))
                .setTaskExecutor(Executors.newSingleThreadExecutor(daemon)).build()
        )
        launch()
        builtInDemo()
    }

    fun launch() {
        Robolectric.setupContentProvider(OfflineModuleInstaller::class.java, "com.xsyxsc.swms.offlinemodule-installer")
    }

    /** The built-in "demo" package once it is stored and unpacked. */
    fun builtInDemo(): MppManifest {
        var demo: MppManifest? = null
        await {
            demo = AppDatabase.instance.mppManifestDao().getSpecifiedModule("demo", "prod").firstOrNull { it.builtIn }
            demo != null && File(BUILD_IN_ROOT_DIR, "${demo!!.md5}/page/index.html").isFile
        }
        return demo!!
    }

    /** Polls (driving the main looper) until the condition holds; fails after 30 s. */
    fun await(condition: () -> Boolean) {
        // A 30 s deadline measured on the system clock; check throws IllegalStateException once it
        // has passed.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // Idling the main looper first lets posted callbacks run before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun runWorker(worker: Class<out ListenableWorker>) {
        val request = OneTimeWorkRequest.Builder(worker).build()
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // Waits up to 10 s for the enqueue itself; a worker that fails never reaches SUCCEEDED, so
        // await then times out.
        workManager.enqueue(request).result.get(10, TimeUnit.SECONDS)
        await { workManager.getWorkInfoById(request.id).get().state == WorkInfo.State.SUCCEEDED }
    }

    fun json(data: Any?, code: Int = 200): MockResponse =
        MockResponse().setBody(Gson().toJson(mapOf("code" to code, "message" to "ok", "data" to data)))

    /** Serves the package at /pkg/<md5>.zip (with Range support or as one plain stream) and lists the manifest. */
    fun publish(manifest: MppManifest, zip: ByteArray, ranges: Boolean = false): MppManifest {
        // An unset md5 is filled with the zip's digest; a preset one is kept, and the package is
        // then served under that md5 instead.
        if (manifest.md5.isEmpty()) manifest.md5 = md5(zip)
        // downloadPath and the package key use the same md5-named path, so the manifest points at
        // the bytes stored below.
        manifest.downloadPath = server.url("/pkg/${manifest.md5}.zip").toString()
        packages["/pkg/${manifest.md5}.zip"] = zip to ranges
        modules[manifest.moduleId] = manifest
        return manifest
    }

    private fun packageResponse(bytes: ByteArray, ranges: Boolean, range: String?): MockResponse {
        if (!ranges || range == null) return MockResponse().setBody(Buffer().write(bytes))
        // Parses "bytes=from-to", where an open end means the last byte. For 614400 bytes,
        // "bytes=0-" gives 0 to 614399, and "bytes=100-199" sends 100 bytes.
        val (from, to) = range.removePrefix("bytes=").split("-").let { it[0].toInt() to (it[1].toIntOrNull() ?: (bytes.size - 1)) }
        // Answers 206 with Content-Range, and throttles the body to 32 KiB per 100 ms so a
        // download lasts long enough to report progress.
        return MockResponse().setResponseCode(206).addHeader("Accept-Ranges", "bytes")
            .addHeader("Content-Range", "bytes $from-$to/${bytes.size}")
            .setBody(Buffer().write(bytes, from, to - from + 1))
            .throttleBody(32 * 1024L, 100, TimeUnit.MILLISECONDS)
    }

    /** A package: its mpp.manifest (the manifest as JSON) and the given top-level files. */
    fun zip(manifest: MppManifest, vararg files: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            (listOf("mpp.manifest" to Gson().toJson(manifest).toByteArray()) + files).forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    fun md5(bytes: ByteArray): String =
        BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16).padStart(32, '0')

    /** Loads the module and collects its states until Succeed or Failed. */
    fun load(module: OfflineModule): Pair<ModuleContext, List<LoadState>> {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val context = module.of(scope)
        val states = CopyOnWriteArrayList<LoadState>()
        // UNDISPATCHED runs the collector on this thread up to its first suspension, so it is
        // subscribed before load() is called.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { context.state().collect { states += it } }
        context.load()
        await { states.any { it is LoadState.Succeed || it is LoadState.Failed } }
        scope.cancel()
        return context to states
    }
}
