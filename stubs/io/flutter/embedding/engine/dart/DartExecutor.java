// Stand-in for the Flutter embedding (io.flutter, served by no registry): the engine's messenger.
// With no Dart VM here, it is one end of a pair: this end is the native side's, getDartSide() is the
// other end, used by whoever plays the Dart side. A message sent on one end reaches the handler
// the other end set for its channel (a null reply when none is set); messages and replies are
// delivered on the main looper, as Flutter delivers them on the platform thread.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DartExecutor implements BinaryMessenger {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final DartExecutor peer;

    /**
     * Unlike Flutter's DartExecutor, which takes a FlutterJNI and an AssetManager and runs Dart
     * code, this constructor takes nothing and builds the Dart end as a second executor linked
     * back to this one.
     */
    public DartExecutor() {
        peer = new DartExecutor(this);
    }

    private DartExecutor(DartExecutor peer) {
        this.peer = peer;
    }

    public BinaryMessenger getBinaryMessenger() {
        // Flutter returns a separate wrapping messenger here; this stub returns the executor
        // itself.
        return this;
    }

    /** Stand-in only: the Dart end of this messenger. */
    public BinaryMessenger getDartSide() {
        return peer;
    }

    /** Stand-in only: the channels this end handles. */
    public Set<String> getChannels() {
        return new TreeSet<>(handlers.keySet());
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        mainHandler.post(() -> {
            BinaryMessageHandler handler = peer.handlers.get(channel);
            if (handler == null) {
                if (callback != null) callback.reply(null);
                return;
            }
            boolean[] replied = {false};
            handler.onMessage(message, reply -> {
                if (replied[0]) throw new IllegalStateException("Reply already submitted");
                replied[0] = true;
                if (callback != null) mainHandler.post(() -> callback.reply(reply));
            });
        });
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }
}
