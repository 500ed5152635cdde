/*
 * Forwards scanner broadcasts to Dart as a stream of strings. configureFlutterEngine registers the
 * plugins, then opens an EventChannel whose handler registers a receiver when Dart starts
 * listening and unregisters it on cancel. The receiver, built by createScanReceiver, sends each
 * intent's "data" extra to the event sink. It sends an error instead when the intent's "status"
 * extra equals BatteryManager.BATTERY_STATUS_UNKNOWN.
 */
package com.ixmeto.swms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;

import io.flutter.Log;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Plugins are registered before the channel is created, so Dart code can use them and this
        // channel as soon as the engine starts.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "samples.flutter.io/charging").setStreamHandler(
            new EventChannel.StreamHandler() {
                // Holds the one receiver registered between onListen and onCancel, so that
                // onCancel can unregister that same instance.
                private BroadcastReceiver scanReceiver;
                @Override
                public void onListen(Object arguments, EventChannel.EventSink events) {
                    scanReceiver = createScanReceiver(events);
                    // Registered on the activity's context, so the receiver only lives while the
                    // activity does, and the filter admits only this scanner action.
                    registerReceiver(scanReceiver, new IntentFilter("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"));
                }
                @Override
                public void onCancel(Object arguments) {
                    // Expects onListen to have run first, so that scanReceiver is the registered
                    // instance; clearing it afterwards drops the reference to the old sink.
                    unregisterReceiver(scanReceiver);
                    scanReceiver = null;
                }
            }
    );
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    private BroadcastReceiver createScanReceiver(EventChannel.EventSink sink) {
        return new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default of -1 applies when the intent has no "status" extra, so such intents
                // take the success branch. Only an explicit unknown-status value leads to the
                // error.
                int status = intent.getIntExtra("status", -1);
                if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                    sink.error("UNAVAILABLE", "Charging status unavailable", null);
                    Log.d("aaa", "error-----------------");
                } else {
                    String data = intent.getAction();Log.d("aaa", "success-----------------");
                    // An intent with this action yields its "data" extra, which is null if that
                    // extra is absent. Any other action yields an empty string.
                    if("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED".equals(data)){
                        data = intent.getStringExtra("data");
                        Log.d("aaa", "success-----------------"+data);
                    } else {
                        data = "";
                    }
                    // Delivers the string to the Dart listener, which may be null or empty as
                    // described above.
                    sink.success(data);
                }
            }
        };
    }
}
