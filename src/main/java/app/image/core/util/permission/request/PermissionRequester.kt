/*
 * Each request registers a one-shot launcher in the activity's result registry under a fresh key.
 * It then launches the system permission dialog and unregisters itself when the answer arrives.
 */
package app.image.core.util.permission.request

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.image.core.util.permission.type.PermissionType
import java.util.concurrent.atomic.AtomicInteger

object PermissionRequester {
    /**
     * Supplies a unique registry key per request, so overlapping requests do not replace each
     * other's launcher.
     */
    private val keys = AtomicInteger()

    /**
     * Asks the user for the permissions of [type] that are not granted yet; [callback] gets true
     * (on the main thread) when all of them are granted.
     */
    fun request(type: PermissionType, activity: ComponentActivity, callback: (Boolean) -> Unit) {
        // lateinit lets the result callback refer to the launcher it is being registered with.
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        // register without a lifecycle owner can be called at any time, even after onCreate. It
        // stays registered until it is unregistered by hand, which the callback does first.
        launcher = activity.activityResultRegistry.register(
            "permission#" + keys.incrementAndGet(), ActivityResultContracts.RequestMultiplePermissions()
        ) { grants ->
            launcher.unregister()
            // An empty map, as delivered when the request is cancelled, counts as refused.
            // Otherwise every single permission must be granted.
            callback(grants.isNotEmpty() && grants.values.all { it })
        }
        launcher.launch(arrayOf(*type.permissions))
    }
}
