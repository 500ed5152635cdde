// Stand-in for the Flutter embedding (io.flutter, served by no registry): where plug-ins register
// their platform view factories.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    /** Returns false when viewTypeId already has a factory. */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
