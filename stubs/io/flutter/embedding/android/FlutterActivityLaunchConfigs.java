// Stand-in for the Flutter embedding (io.flutter, served by no registry): launch settings of a
// FlutterActivity.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode {
        opaque,
        transparent
    }
}
