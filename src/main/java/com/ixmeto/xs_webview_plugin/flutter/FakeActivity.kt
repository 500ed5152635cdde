package com.ixmeto.xs_webview_plugin.flutter

import io.flutter.embedding.android.FlutterActivity

/** A Flutter page opened from native (navigateToFlutterPage), on a new engine. */
class FakeActivity : FlutterActivity()
