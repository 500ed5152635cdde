/*
 * A process-wide singleton created eagerly when the class loads. Each call to register replaces
 * the messenger held so far.
 */
package app.scanplugin;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Holds the BinaryMessenger of the engine the scan plug-in was last attached to.
 */
public class MessengerRegistry {
    private static final MessengerRegistry INSTANCE = new MessengerRegistry();

    /**
     * Null until register is first called.
     */
    private BinaryMessenger messenger;

    public static MessengerRegistry getInstance() {
        return INSTANCE;
    }

    public void register(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}
