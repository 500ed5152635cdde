// Stand-in for King's ML Kit camera library (com.king.mlkit.vision, served by no registry; the app
// names it obfuscated as g.j.a.a.a.s.b): its debug log.
package com.king.mlkit.vision.camera.util;

import android.util.Log;

public final class LogUtils {
    private LogUtils() {}

    public static void d(String msg) {
        Log.d("LogUtils", msg);
    }
}
