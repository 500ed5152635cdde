/*
 * Exercises the page's XSImageApi calls — camera, mediaPicker, saveImage and saveVideo — through a
 * web page with plug-ins inside a Robolectric HostActivity. The picker tests open the
 * PictureSelector screen from the page and then play the user's part by calling
 * PictureSelectionConfig.listener directly. Each then reads the page's answer for the callback id
 * that the call returned. The save tests serve files from a MockWebServer and check what lands in
 * the MediaStore gallery. Native graphics mode lets the bitmaps really encode and decode.
 */
package app.image.api

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.widget.TextView
import com.ixmeto.library.R
import com.ixmeto.library.view.HostActivity
import com.ixmeto.library.view.idle
import com.ixmeto.webview.answer
import com.ixmeto.webview.callApi
import com.ixmeto.webview.pageWithPlugins
import com.ixmeto.webview.refusePermissions
import com.luck.picture.lib.PictureCustomCameraActivity
import com.luck.picture.lib.PictureSelectorWeChatStyleActivity
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageApiTest {
    /**
     * Each test gets its own application, host activity, page and server, built along with the
     * test instance.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val activity = HostActivity.start()
    private val page = pageWithPlugins(activity)
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Permissions are granted up front, so a call reaches its screen instead of a permission
     * request.
     */
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** Opens the picker from the page; the user's pick (or cancel) comes back as PictureSelector hands it over. */
    private fun openPicker(method: String, params: String, screen: Class<*>): String {
        // the picker ignores an open < 800 ms (wall clock) after the last one: tests are faster than users
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
        // callApi returns the callback id that the page's answer is read by later.
        val cb = page.callApi("XSImageApi.$method", params)
        // idle runs the call and the screen launch it posts.
        idle()
        // The next started activity is only peeked, so a test can still take its intent to build
        // the screen.
        assertEquals(screen.name, shadowOf(activity).peekNextStartedActivity().component!!.className)
        return cb
    }

    /**
     * This builds a pick as PictureSelector reports it; compressed, when given, becomes the
     * thumbPath the page receives.
     */
    private fun media(id: Long, mime: String, path: String, compressed: String? = null) = LocalMedia().apply {
        this.id = id; mimeType = mime; this.path = path; compressPath = compressed
    }

    private fun png(color: Int): ByteArray = ByteArrayOutputStream().also {
        // This is a 4 x 3 PNG of one colour; PNG is lossless, so the pixels of the encoded bytes
        // are exactly that colour.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** The newest picture or video in the phone's gallery. */
    private fun newestIn(collection: Uri): ByteArray {
        // The query sorts by _ID descending and takes the first row, the highest id, as the
        // newest. The !! and moveToFirst assume the collection has at least one row.
        val id = app.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID), null, null, MediaStore.MediaColumns._ID + " DESC")!!
            .use { it.moveToFirst(); it.getLong(0) }
        // The whole item is read back through its content URI.
        return app.contentResolver.openInputStream(ContentUris.withAppendedId(collection, id))!!.use { it.readBytes() }
    }

    /** The colour of the newest picture in the gallery (a JPEG: rounded to the nearest of 0, 255 per channel). */
    private fun newestPictureColor(): Int = newestIn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        .let { BitmapFactory.decodeByteArray(it, 0, it.size).getPixel(1, 1) }
        .let { Color.rgb(Color.red(it) / 128 * 255, Color.green(it) / 128 * 255, Color.blue(it) / 128 * 255) }

    @Test
    fun cameraGivesThePageTheShotWithItsThumbnail() {
        grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // isFront true selects the front camera, which the config reports as isCameraAroundState.
        val cb = openPicker("camera", """{"type":"image","isFront":true,"isThumb":null}""", PictureCustomCameraActivity::class.java)
        assertTrue(PictureSelectionConfig.getInstance().isCameraAroundState)

        // This plays the user's shot by calling the listener the plug-in gave PictureSelector.
        PictureSelectionConfig.listener.onResult(mutableListOf(media(7, "image/jpeg", "/sdcard/DCIM/a.jpg", "/data/c/a.jpg")))
        // For the camera, data is a single object; the media picker answers an array.
        val data = page.answer(cb).getJSONObject("data")
        assertEquals(7, data.getLong("id"))
        assertEquals("image/jpeg", data.getString("mimeType"))
        assertEquals("/sdcard/DCIM/a.jpg", data.getString("path"))
        assertEquals("/data/c/a.jpg", data.getString("thumbPath"))
    }

    @Test
    fun cameraScreenOpensWithoutACameraAndGoingBackCancels() {
        // Robolectric offers no camera, yet the screen must still open and handle going back;
        // RECORD_AUDIO is granted along with the rest.
        grant(CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val cb = openPicker("camera", "{}", PictureCustomCameraActivity::class.java)
        // The screen is built from the very intent the plug-in started, so it reads the same
        // extras.
        val camera = Robolectric.buildActivity(PictureCustomCameraActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        idle()
        // Going back cancels: the page gets the cancel message and the screen finishes.
        camera.onBackPressed()
        assertEquals("用户取消", page.answer(cb).getString("message"))
        assertTrue(camera.isFinishing)
    }

    @Test
    fun mediaPickerGivesEachPickWithAFrameOfTheVideoAsItsThumbnail() {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val cb = openPicker("mediaPicker", """{"type":"all","maxCount":3}""", PictureSelectorWeChatStyleActivity::class.java)
        // maxCount from the page becomes the picker's maxSelectNum.
        assertEquals(3, PictureSelectionConfig.getInstance().maxSelectNum)

        // The video file only has to exist; the shadow retriever hands back the 8 x 6 frame
        // registered for its path at time 0.
        val video = File(app.cacheDir, "v.mp4").apply { writeBytes(ByteArray(16)) }
        ShadowMediaMetadataRetriever.addFrame(video.path, 0, Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888))
        // The picks are an image with a compressed copy and a video without one.
        PictureSelectionConfig.listener.onResult(mutableListOf(media(1, "image/png", "/p/1.png", "/c/1.png"), media(2, "video/mp4", video.path)))

        val picks = page.answer(cb).getJSONArray("data")
        // The image's thumbnail is its compressed path.
        assertEquals("/c/1.png", picks.getJSONObject(0).getString("thumbPath"))
        // The video's thumbnail is a file written from the retrieved frame, and its 8 x 6 size
        // shows it is that frame.
        val frame = BitmapFactory.decodeFile(picks.getJSONObject(1).getString("thumbPath"))
        assertEquals(8 to 6, frame.width to frame.height)
    }

    @Test
    fun refusedPermissionsAndACancelledPickerGiveTheirErrors() {
        grant(CAMERA)
        val refused = page.callApi("XSImageApi.camera", "{}")
        idle()
        // With only CAMERA granted, the call asks for the two storage permissions, and refusing
        // them answers the permission error.
        assertEquals(listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), refusePermissions(activity))
        assertEquals("权限获取失败", page.answer(refused).getString("message"))

        // Granting now lets the next call through. The refused call's request is still the next
        // started activity and must be taken off first.
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        shadowOf(activity).nextStartedActivity // the permission request
        val cancelled = openPicker("mediaPicker", "{}", PictureSelectorWeChatStyleActivity::class.java)
        // onCancel answers the same cancel message as going back from the camera.
        PictureSelectionConfig.listener.onCancel()
        assertEquals("用户取消", page.answer(cancelled).getString("message"))
    }

    @Test
    fun saveImagePutsTheUrlsOrTheBase64PictureIntoTheGallery() {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        server.enqueue(MockResponse().setBody(Buffer().write(png(Color.RED))))
        // The first save fetches the URL from the server and answers code 0; the gallery's newest
        // picture then reads red.
        assertEquals(0, page.answer(page.callApi("XSImageApi.saveImage", """{"imageUrl":"${server.url("/a.png")}"}""")).getInt("code"))
        assertEquals(Color.RED, newestPictureColor())

        val base64 = Base64.encodeToString(png(Color.BLUE), Base64.NO_WRAP)
        // The base64 picture is used when given, even with imageUrl null; NO_WRAP keeps the string
        // on one line inside the JSON.
        assertEquals(0, page.answer(page.callApi("XSImageApi.saveImage", """{"imageBase64":"$base64","imageUrl":null}""")).getInt("code"))
        assertEquals(Color.BLUE, newestPictureColor())

        // A blank imageBase64 with no imageUrl counts as neither, so the call fails with the
        // message naming both.
        val neither = page.answer(page.callApi("XSImageApi.saveImage", """{"imageBase64":" "}"""))
        assertEquals("调用失败，imageBase64 和 imageUrl 均为空", neither.getString("message"))
    }

    @Test
    fun saveVideoDownloadsWithProgressIntoTheGallery() {
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // The 50 000 bytes count 0 to 255 over and over, so any dropped or reordered byte shows in
        // the array comparison.
        val bytes = ByteArray(50_000) { it.toByte() }
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        assertEquals(0, page.answer(page.callApi("XSImageApi.saveVideo", """{"videoUrl":"${server.url("/v.mp4")}"}""")).getInt("code"))
        // idle runs what the download posted to the main looper, such as the progress dialog's
        // last update and its dismissal.
        idle()
        assertArrayEquals(bytes, newestIn(MediaStore.Video.Media.EXTERNAL_CONTENT_URI))
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog reached 100% and then closed.
        assertEquals("加载中: 100%", dialog.findViewById<TextView>(R.id.tv_text).text.toString())
        assertFalse(dialog.isShowing)

        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 fails the download, and the call answers with the retry message.
        val failed = page.answer(page.callApi("XSImageApi.saveVideo", """{"videoUrl":"${server.url("/gone.mp4")}"}"""))
        assertEquals("下载失败，请重试", failed.getString("message"))
    }
}
