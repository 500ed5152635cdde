/*
 * Shows a loading dialog that stays open on outside taps; show, dismiss and the progress label are
 * each posted to the main looper, so callers on any thread can drive it.
 */
package com.ixmeto.library.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.ixmeto.library.R

class LoadingDialog(context: Context) : Dialog(context) {

    private lateinit var messageText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
        messageText = findViewById(R.id.tv_text)
        setCanceledOnTouchOutside(false)

    }

    /**
     * Because of the post, show returns before the dialog appears; a dismiss posted afterwards
     * runs after it, since one looper runs posts in order.
     */
    override fun show() {
        Handler(Looper.getMainLooper()).post {
            super.show()
        }

    }

    override fun dismiss() {
        Handler(Looper.getMainLooper()).post {
            super.dismiss()
        }

    }


    fun setProgress(int: Int) {

        Handler(Looper.getMainLooper()).post {
            messageText.text = "加载中: ${int}%"
        }


    }

}
