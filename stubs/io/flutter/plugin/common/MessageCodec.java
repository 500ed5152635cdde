// Stand-in for the Flutter embedding (io.flutter, served by no registry): encodes and decodes
// channel messages.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MessageCodec<T> {
    ByteBuffer encodeMessage(T message);

    T decodeMessage(ByteBuffer message);
}
