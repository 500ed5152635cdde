package app.debug.network

import android.app.Dialog

/**
 *Description: 灰度态Dialog
 */
class DebugDialog protected constructor() : Dialog(null)
