/*
 * Checks that startForResult launches nothing until its call is subscribed. After that it starts
 * the intent with the given request code and hands the result the activity receives, both the code
 * and the data intent, to the subscriber.
 */
package lib.common.core.util.result

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityResultRequesterTest {

    @Test
    fun launchesOnSubscribeAndHandsTheResultToTheSubscriber() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val call = ActivityResultRequester(activity).startForResult(Intent("pick.something"), 7)
        assertNull(shadowOf(activity).peekNextStartedActivity())

        var result: ActivityResultData? = null
        call.subscribe { result = it }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(7, started.requestCode)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("code", "A1"))

        // result is read right after receiveResult returns, so the subscriber must get it during
        // that call.
        assertEquals(Activity.RESULT_OK, result!!.resultCode)
        assertEquals("A1", result!!.data!!.getStringExtra("code"))
    }
}
