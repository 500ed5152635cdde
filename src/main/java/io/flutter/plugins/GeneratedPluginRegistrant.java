/*
 * Adds each native plug-in to a FlutterEngine's plugin registry, which attaches it to that engine.
 * An exception from one plug-in is logged with its Dart name and class, and the plug-ins after it
 * still register. XsWebviewPlugin is added last.
 */
package io.flutter.plugins;

import io.flutter.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the native plug-ins of this project that are in the build, as the file the Flutter
 * tool generates does: one add per plug-in, each in its own try/catch.
 */
public final class GeneratedPluginRegistrant {
  /**
   * Tag for the failure logs, written through Flutter's Log wrapper.
   */
  private static final String TAG = "GeneratedPluginRegistrant";
  /**
   * The registry holds one plug-in per class, so a second call on the same engine adds nothing
   * new.
   */
  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.ixmeto.xs_push_plugin.XsPushPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin xs_push_plugin, com.ixmeto.xs_push_plugin.XsPushPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.printer.res.XsGprinterPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin xs_gprinter, app.printer.res.XsGprinterPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.debug.flutter.OnlineDebugPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin xs_online_debug_plugin, app.debug.flutter.OnlineDebugPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.ixmeto.xs_tsc_printer.TscPrinterPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin xs_tsc_printer, com.ixmeto.xs_tsc_printer.TscPrinterPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.scanplugin.ScanPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin hanzoscanplugin, app.scanplugin.ScanPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.plugins.statistics.UmengStatisticsPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin xs_statistics, app.plugins.statistics.UmengStatisticsPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new app.plugins.upgrade.UpgradePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin xs_upgrade_plugin, app.plugins.upgrade.UpgradePlugin", e);
    }
    try {
      // FlutterBridge.plugin() finds the plug-in through this registration; if this add fails,
      // plugin() gives null and no JS message reaches Dart.
      flutterEngine.getPlugins().add(new com.ixmeto.xs_webview_plugin.XsWebviewPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin xs_webview_plugin, com.ixmeto.xs_webview_plugin.XsWebviewPlugin", e);
    }
  }
}
