/*
 * Lets a permission type request itself: type.request(activity) { granted -> ... } forwards the
 * same arguments to PermissionRequester.
 */
package app.image.core.util.permission.ext

import androidx.activity.ComponentActivity
import app.image.core.util.permission.request.PermissionRequester
import app.image.core.util.permission.type.PermissionType

fun PermissionType.request(activity: ComponentActivity, callback: (Boolean) -> Unit) =
    PermissionRequester.request(this, activity, callback)
