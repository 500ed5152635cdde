// Stand-in for the Flutter embedding (io.flutter, served by no registry): Flutter's log, which
// writes to Android's log.
package io.flutter;

public final class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
