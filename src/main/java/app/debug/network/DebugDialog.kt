/*
 * A plain Dialog whose only view is a TextView showing the given text.
 */
package app.debug.network

import android.app.Dialog
import android.content.Context
import android.widget.TextView

/**
 *Description: 灰度态Dialog
 */
class DebugDialog(context: Context, content: String) : Dialog(context) {
    init {
        setContentView(TextView(context).apply { text = content })
    }
}
