// Stand-in for the Flutter embedding (io.flutter, served by no registry): an engine without a Dart
// VM. Its messenger carries channel messages to whoever plays the Dart side (DartExecutor), its
// registry attaches plug-ins, its controller holds platform view factories.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final FlutterEngineConnectionRegistry pluginRegistry;

    public FlutterEngine(Context context) {
        pluginRegistry = new FlutterEngineConnectionRegistry(context.getApplicationContext(), this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    public FlutterEngineConnectionRegistry getActivityControlSurface() {
        return pluginRegistry;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Detaches the plug-ins from the activity and from this engine. */
    public void destroy() {
        // Only the plug-ins are detached in this stub, whereas Flutter's destroy also tears down
        // the platform views, the Dart executor and the native engine.
        pluginRegistry.destroy();
    }
}
