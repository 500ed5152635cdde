/*
 * False for a null context; otherwise, whether the user allows this app's notifications.
 */
package push.plugin.core.util

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object NotificationUtils {
    fun isNotificationEnabled(context: Context?): Boolean =
        context != null && NotificationManagerCompat.from(context).areNotificationsEnabled()
}
