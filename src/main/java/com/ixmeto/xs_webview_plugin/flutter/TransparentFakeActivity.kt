package com.ixmeto.xs_webview_plugin.flutter

import io.flutter.embedding.android.FlutterActivity

/** A transparent Flutter page (its theme is translucent), on a new engine. */
class TransparentFakeActivity : FlutterActivity()
