/*
 * Uses a content provider only as a startup hook: Android creates it while the app process starts,
 * and its onCreate launches the library. Every data operation is a stub that returns null or zero.
 */
package com.ixmeto.offlinemodule.internal

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class OfflineModuleInstaller : ContentProvider() {
    override fun onCreate(): Boolean {
        // The Result of launch is ignored, so the provider still reports success when startup
        // fails.
        OfflineModuleApp.launch(context!!)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int = 0
}
