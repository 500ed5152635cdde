/*
 * Java-callable helpers for the scan feature. They check the scan permissions and probe the camera
 * by opening it directly. They also send the user to the app's system settings page when
 * permissions were refused.
 */
package com.ixmeto.hanzoscanplugin.core.util

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat

object PermissionUtils {
    /** What scanning needs: the camera, and storage for album images. */
    @JvmField
    val PERMISSIONS = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * True only when checkSelfPermission returns PERMISSION_GRANTED.
     */
    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * all stops at the first missing entry, so one refused permission among the three makes the
     * result false.
     */
    @JvmStatic
    fun hasRequiredPermissions(context: Context): Boolean = PERMISSIONS.all { hasPermission(context, it) }

    @JvmStatic
    fun hasCameraPermission(context: Context): Boolean = hasPermission(context, Manifest.permission.CAMERA)

    /** Before Android 6 a refused camera only shows when it fails to open. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isCameraUsable(): Boolean = try {
        // Opening the default camera proves that it is accessible, and release frees it at once so
        // the scan screen can open it. If there is no back-facing camera, open returns null and
        // release throws a NullPointerException, which is caught below and gives false.
        Camera.open().release()
        true
    } catch (e: RuntimeException) {
        false
    }

    /** Shows [message]; confirming opens the app's settings page to grant permissions by hand. */
    @JvmStatic
    fun showPermissionSettingsDialog(activity: Activity, message: String) {
        // OK opens the details page for this package, built from a package URI with the activity's
        // package name. Cancel only dismisses the dialog.
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
