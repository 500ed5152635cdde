// Stand-in for the Flutter embedding (io.flutter, served by no registry): the part of a
// FlutterActivity that owns its engine and passes the activity's results to the engine's plug-ins.
package io.flutter.embedding.android;

import android.content.Intent;
import io.flutter.embedding.engine.FlutterEngine;

class FlutterActivityAndFragmentDelegate {
    private final FlutterActivity host;
    private FlutterEngine flutterEngine;

    FlutterActivityAndFragmentDelegate(FlutterActivity host) {
        this.host = host;
    }

    /** Creates the engine, attaches it to the activity, then lets the activity configure it. */
    void onAttach() {
        // A new engine is always built in this stub, whereas Flutter first tries a cached engine
        // or one the host provides.
        flutterEngine = new FlutterEngine(host);
        flutterEngine.getActivityControlSurface().attachToActivity(host);
        host.configureFlutterEngine(flutterEngine);
    }

    FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        flutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    void onDetach() {
        flutterEngine.destroy();
    }
}
