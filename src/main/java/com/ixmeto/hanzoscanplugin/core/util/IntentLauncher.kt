/*
 * Starts an intent for result through an ActivityResultRequester. The callback receives the
 * original request code together with the result code and data.
 */
package com.ixmeto.hanzoscanplugin.core.util

import android.app.Activity
import android.content.Intent
import lib.common.core.util.result.ActivityResultRequester

/** Starts an activity for result from [activity] and hands the result to a callback. */
class IntentLauncher(private val activity: Activity) {

    /**
     * A new requester is made for each call. Because the callback gets back this requestCode, one
     * callback can tell several launches apart.
     */
    fun launch(intent: Intent, requestCode: Int, callback: ActivityResultCallback) {
        ActivityResultRequester(activity).startForResult(intent, requestCode)
            .subscribe { callback.onActivityResult(requestCode, it.resultCode, it.data) }
    }

    /**
     * As a fun interface, Kotlin callers can pass a lambda, as XsScanActivity does for the album
     * pick.
     */
    fun interface ActivityResultCallback {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }
}
