// Stand-in only (Flutter has no such class; the Dart side of this app is not in the repository):
// plays the Dart side of a FlutterActivity's engine, for tests and the start tool. It calls
// methods and listens to event streams on named channels as Dart code does, answers calls from
// the native side, and creates platform views. Replies and events arrive on the main looper.
package io.flutter.embedding.android;

import android.view.ViewGroup;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformView;
import java.util.List;
import java.util.Set;

public class DartPlayer {
    private final FlutterActivity activity;
    private final FlutterEngine engine;
    private final BinaryMessenger dart;

    public DartPlayer(FlutterActivity activity) {
        this.activity = activity;
        engine = activity.getFlutterEngine();
        dart = engine.getDartExecutor().getDartSide();
    }

    /** Class names of the plug-ins added to the engine. */
    public List<String> plugins() {
        return engine.getActivityControlSurface().getPluginNames();
    }

    /** Channels the native side handles. */
    public Set<String> channels() {
        return engine.getDartExecutor().getChannels();
    }

    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        new MethodChannel(dart, channel).invokeMethod(method, arguments, result);
    }

    /** Answers the native side's invokeMethod calls on channel. */
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        new MethodChannel(dart, channel).setMethodCallHandler(handler);
    }

    /** Listens to the event stream of channel; a failed listen arrives as an error. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        dart.setMessageHandler(channel, (message, reply) -> {
            reply.reply(null);
            if (message == null) {
                events.endOfStream();
                return;
            }
            Object event;
            try {
                event = StandardMethodCodec.INSTANCE.decodeEnvelope(message);
            } catch (FlutterException e) {
                events.error(e.code, e.getMessage(), e.details);
                return;
            }
            events.success(event);
        });
        invokeMethod(channel, "listen", arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                events.error("MissingPluginException", "No implementation found for listen on channel " + channel, null);
            }
        });
    }

    public void cancel(String channel, Object arguments) {
        dart.setMessageHandler(channel, null);
        new MethodChannel(dart, channel).invokeMethod("cancel", arguments);
    }

    /** Creates a platform view of viewType with creation params and shows it in the activity. */
    public PlatformView createView(int viewId, String viewType, Object params) {
        PlatformView view = engine.getPlatformViewsController().createView(activity, viewId, viewType, params);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.getView());
        return view;
    }
}
