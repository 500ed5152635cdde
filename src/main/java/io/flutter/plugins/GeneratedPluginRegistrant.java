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
    try { flutterEngine.getPlugins().add(new app.plugins.statistics.UmengStatisticsPlugin()); } catch (Exception e) { Log.e(TAG, "Error registering plugin xs_statistics, app.plugins.statistics.UmengStatisticsPlugin", e); }
    try { flutterEngine.getPlugins().add(new app.plugins.upgrade.UpgradePlugin()); } catch (Exception e) { Log.e(TAG, "Error registering plugin xs_upgrade_plugin, app.plugins.upgrade.UpgradePlugin", e); }
  }
}
