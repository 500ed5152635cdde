package io.flutter.plugins;

import io.flutter.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the native plug-ins of this project that are in the build, as the file the Flutter
 * tool generates does: one add per plug-in, each in its own try/catch.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";
  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new app.scanplugin.ScanPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin hanzoscanplugin, app.scanplugin.ScanPlugin", e);
    }
  }
}
