// Stand-in for the Flutter embedding (io.flutter, served by no registry): the plug-ins of an engine.
package io.flutter.embedding.engine.plugins;

/**
 * Flutter's registry also has has, remove and removeAll, which this stub lacks.
 */
public interface PluginRegistry {
    /** Attaches plugin to the engine, and to the engine's activity when one is attached. */
    void add(FlutterPlugin plugin);

    /** The added plug-in of that class, null if none. */
    FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass);
}
