// Stand-in for the Flutter embedding (io.flutter, served by no registry): a messenger that carries
// encoded messages on named channels between the native side and the Dart side.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    /** Sends a message to the other side; callback (may be null) gets the reply, null if none. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Handles messages arriving on channel; null removes the handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
