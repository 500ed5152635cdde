/*
 * Wraps AlertDialog's item list so a caller can pick one device by name; tapping an item also
 * dismisses the dialog.
 */
package com.ixmeto.xs_tsc_printer

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

/** Shows names as a list; onSelect gets the index of the one tapped. */
fun showDeviceDialog(activity: Activity, names: List<String>, onSelect: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(activity)
        .setItems(names.toTypedArray()) { dialog, which -> onSelect(dialog, which) }
        .show()
}
