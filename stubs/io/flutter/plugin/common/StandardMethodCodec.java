// Stand-in for the Flutter embedding (io.flutter, served by no registry): encodes method calls
// (name, arguments) and their replies (0 + result, or 1 + code, message, details) with the standard
// message encoding.
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Unlike Flutter's, this class implements no MethodCodec interface and has no
 * encodeErrorEnvelopeWithStacktrace.
 */
public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
    private final StandardMessageCodec codec = StandardMessageCodec.INSTANCE;

    public ByteBuffer encodeMethodCall(MethodCall call) {
        return encode(null, call.method, call.arguments);
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object method = codec.readValue(message);
        Object arguments = codec.readValue(message);
        if (!(method instanceof String) || message.hasRemaining()) throw new IllegalArgumentException("Method call corrupted");
        return new MethodCall((String) method, arguments);
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(0, result);
    }

    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return encode(1, errorCode, errorMessage, errorDetails);
    }

    /** Returns the result of a success reply; throws FlutterException for an error reply. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.LITTLE_ENDIAN);
        byte flag = envelope.get();
        if (flag == 0) {
            Object result = codec.readValue(envelope);
            if (!envelope.hasRemaining()) return result;
        } else if (flag == 1) {
            Object code = codec.readValue(envelope);
            Object message = codec.readValue(envelope);
            Object details = codec.readValue(envelope);
            // Flutter also requires the message to be a String or null before it throws
            // FlutterException; here a message of another type fails the cast with
            // ClassCastException.
            if (code instanceof String && !envelope.hasRemaining()) throw new FlutterException((String) code, (String) message, details);
        }
        throw new IllegalArgumentException("Envelope corrupted");
    }

    private ByteBuffer encode(Integer flag, Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (flag != null) out.write(flag);
        for (Object value : values) codec.writeValue(out, value);
        return ByteBuffer.wrap(out.toByteArray());
    }
}
