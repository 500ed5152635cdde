/*
 * Calls the XSScanApi.scan bridge from a web page hosted in a started activity. With all
 * permissions granted, the scan screen opens with the torch button hidden and the album button
 * shown. A generated QR code is then shown to the camera, and the screen's result is handed back
 * so the page's callback receives the decoded text. With storage refused after camera was granted,
 * the callback gets the permission error and no scan screen starts.
 */
package com.ixmeto.scan.api

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.view.View
import app.scanplugin.R
import com.ixmeto.hanzoscanplugin.core.XsScanActivity
import com.ixmeto.hanzoscanplugin.core.util.QrCodeEncoder
import com.ixmeto.library.view.HostActivity
import com.ixmeto.library.view.idle
import com.ixmeto.webview.answer
import com.ixmeto.webview.callApi
import com.ixmeto.webview.pageWithPlugins
import com.ixmeto.webview.refusePermissions
import com.king.mlkit.vision.camera.BaseCameraScan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanJsApiTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity and page.
     */
    private val activity = HostActivity.start()
    private val page = pageWithPlugins(activity)

    @Test
    fun scanGivesThePageTheCodeInView() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val cb = page.callApi("XSScanApi.scan", """{"isFlashLight":false,"isPhotoAlbum":null}""")
        idle()

        // The scan screen is built by hand from the intent the bridge started for a result.
        val started = shadowOf(activity).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(XsScanActivity::class.java, started.intent).setup().get()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btn_torch).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btn_album).visibility)
        // A 300 px QR code of the expected text is fed as one frame to the camera scan in use.
        BaseCameraScan.inUse().showFrame(QrCodeEncoder.createQrCode("LOT-2024-0042", 300, null))
        idle()
        // Hands the scan screen's result code and intent back to the host, completing the activity
        // result.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)

        assertEquals("LOT-2024-0042", page.answer(cb).getJSONObject("data").getString("result"))
    }

    @Test
    fun refusedStorageAfterCameraGivesThePermissionError() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
        val cb = page.callApi("XSScanApi.scan", "{}")
        idle()
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), refusePermissions(activity))

        assertEquals("权限获取失败", page.answer(cb).getString("message"))
        // only the permission request was started, no scan screen
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.all { it.component == null })
    }
}
