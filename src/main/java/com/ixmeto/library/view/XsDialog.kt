/*
 * Wraps an AppCompat AlertDialog around a custom layout with a title, content, a progress bar and
 * cancel and confirm buttons, set up through the nested Builder. The Builder creates the XsDialog
 * at once and applies button visibility and the confirm listener immediately. It keeps the title,
 * content and cancel flag until show. The public setters and dismiss post their changes through
 * MainThreadUtil.
 */
package com.ixmeto.library.view

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixmeto.library.R
import lib.common.core.util.MainThreadUtil

class XsDialog(private val activity: Activity) {

    private var titleText: TextView
    private var contentText: TextView
    private var cancelButton: TextView
    private var confirmButton: TextView
    private var progressBar: ProgressBar
    private var dialog: AlertDialog

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_xs_dialog, null, false)
        titleText = view.findViewById(R.id.dialog_title)
        contentText = view.findViewById(R.id.dialog_content)
        cancelButton = view.findViewById(R.id.dialog_cancel)
        confirmButton = view.findViewById(R.id.dialog_confirm)
        progressBar = view.findViewById(R.id.dialog_progress)
        dialog = AlertDialog.Builder(activity, androidx.appcompat.R.style.Theme_AppCompat_Dialog).create()
        dialog.setCancelable(false)
        dialog.setView(view)
        // No cancel callback is exposed; the cancel button only dismisses the dialog.
        cancelButton.setOnClickListener { dismiss() }
    }

    public fun setCancelEnabled(enabled: Boolean) {
        MainThreadUtil.post { cancelButton.isEnabled = enabled }
    }

    public fun setProgress(progress: Int) {
        MainThreadUtil.post {
                progressBar.progress = progress
                // Both 0 and 100 hide the bar, so it is visible only while progress is strictly
                // between them: 45 shows it, and 100 hides it.
                if (progress == 100 || progress == 0) {
                    progressBar.visibility = View.INVISIBLE
                } else {
                    progressBar.visibility = View.VISIBLE
                }
            }

    }

    public fun dismiss() {
        // isShowing is read on the caller's thread before posting, so a dismiss made before a
        // posted show has run finds the dialog not showing and does nothing.
        if (dialog.isShowing) {
            MainThreadUtil.post { dialog.dismiss() }
        }
    }

    public fun setConfirmEnabled(enabled: Boolean) {
        MainThreadUtil.post { confirmButton.isEnabled = enabled }
    }
    private fun showInternal() {
        if (!dialog.isShowing) {
            // The window background is replaced with a transparent one after show, so the default
            // dialog frame is not drawn behind the inflated view.
            MainThreadUtil.post { dialog.show().apply {
                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
                } }
        }
    }

    private fun setCancelableInternal(cancelable: Boolean) {
        dialog.setCanceledOnTouchOutside(cancelable)
    }

    private fun bindConfirmListener(listener: (XsDialog) -> Unit) {
        // The listener receives this XsDialog, so it can dismiss the dialog or update progress
        // from the click.
        confirmButton.setOnClickListener { listener(this) }
    }

    private fun setTitleText(title: String) {
        titleText.text = title
    }

    private fun setContentText(content: String) {
        contentText.text = content
    }

    private fun setCancelButtonGone(gone:Boolean ){
        if  (gone) {
            cancelButton.visibility=View.GONE
        }else{
            cancelButton.visibility=View.VISIBLE
        }

    }


    class Builder(context: Activity) {

        private var dialog: XsDialog = XsDialog(context)

        private var title: String = ""
        private var content: String = ""
        private var cancelable = true


        fun setTitle(title: String) = apply {
            this@Builder.title = title
        }

        fun setContent(content: String) = apply { this.content = content }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }


        fun setCancelButtonGone(gone: Boolean) = apply {
            dialog.setCancelButtonGone(gone)
        }

        fun setConfirmListener(listener: (XsDialog) -> Unit) = apply {
            dialog.bindConfirmListener(listener)
        }

        /**
         * Title, content and the cancel flag are applied only here, so changing them on the
         * Builder after show has no effect on the dialog.
         */
        fun show() {
            dialog.setTitleText(title)
            dialog.setContentText(content)
            dialog.setCancelableInternal(cancelable)
            dialog.showInternal()
        }
    }
}
