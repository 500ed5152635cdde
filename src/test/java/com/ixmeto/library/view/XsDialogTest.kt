/*
 * Drives the dialog builder and the loading dialog inside a started host activity and reads their
 * texts back through the shown dialog's views. The builder test checks the title and content, that
 * confirm hands the dialog to its listener, and that cancel dismisses it. It also checks that a
 * second dialog built with the cancel button gone hides that button.
 */
package com.ixmeto.library.view

import android.app.Dialog
import android.view.View
import android.widget.TextView
import com.ixmeto.library.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class XsDialogTest {

    /**
     * Reads the text of a TextView by id; a missing id leaves a null view and ends in a null
     * pointer exception.
     */
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun builderShowsTextsConfirmsCancelsAndHidesCancel() {
        val activity = HostActivity.start()
        var confirmed: XsDialog? = null
        XsDialog.Builder(activity).setTitle("提示").setContent("确认删除？")
            .setConfirmListener { confirmed = it }.show()
        idle()
        // getLatestDialog returns the dialog shown most recently, so each lookup follows the
        // show() just before it.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("提示", dialog.text(R.id.dialog_title))
        assertEquals("确认删除？", dialog.text(R.id.dialog_content))
        dialog.findViewById<View>(R.id.dialog_confirm).performClick()
        assertTrue(confirmed != null)
        dialog.findViewById<View>(R.id.dialog_cancel).performClick()
        idle()
        assertFalse(dialog.isShowing)

        XsDialog.Builder(activity).setCancelButtonGone(true).show()
        idle()
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_cancel).visibility)
    }

    @Test
    fun loadingDialogShowsProgress() {
        val loading = LoadingDialog(HostActivity.start())
        loading.show()
        loading.setProgress(42)
        idle()
        assertTrue(loading.isShowing)
        // The progress value is written into the text view as a percentage after the label.
        assertEquals("加载中: 42%", loading.text(R.id.tv_text))
    }
}
