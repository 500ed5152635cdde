// Stand-in for the Flutter embedding (io.flutter, served by no registry): a named channel for a
// stream of events to the Dart side. Dart sends "listen" and "cancel" method calls; events, errors
// and the end of the stream go back as messages on the same channel.
package io.flutter.plugin.common;

import io.flutter.Log;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    /**
     * The codec is fixed here, while Flutter's EventChannel also has a constructor that takes a
     * MethodCodec.
     */
    private final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(handler));
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private EventSink activeSink;

        IncomingStreamRequestHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(java.nio.ByteBuffer message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = codec.decodeMethodCall(message);
            try {
                if (call.method.equals("listen")) {
                    // a second listen ends the first stream first
                    if (activeSink != null) {
                        activeSink = null;
                        handler.onCancel(null);
                    }
                    activeSink = new Sink();
                    handler.onListen(call.arguments, activeSink);
                } else if (call.method.equals("cancel")) {
                    if (activeSink == null) {
                        reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                        return;
                    }
                    activeSink = null;
                    handler.onCancel(call.arguments);
                } else {
                    reply.reply(null);
                    return;
                }
                reply.reply(codec.encodeSuccessEnvelope(null));
            } catch (RuntimeException e) {
                // Flutter clears the active sink when onListen throws; this stub leaves the sink
                // set, so a later cancel still reaches onCancel and the sink can keep sending.
                Log.e("EventChannel#" + name, "Failed to " + call.method + " event stream", e);
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }

        private final class Sink implements EventSink {
            private boolean ended;

            @Override
            public void success(Object event) {
                if (!ended && activeSink == this) messenger.send(name, codec.encodeSuccessEnvelope(event), null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                if (!ended && activeSink == this) messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails), null);
            }

            @Override
            public void endOfStream() {
                if (!ended && activeSink == this) messenger.send(name, null, null);
                ended = true;
            }
        }
    }
}
