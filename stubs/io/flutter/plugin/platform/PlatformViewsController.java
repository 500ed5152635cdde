// Stand-in for the Flutter embedding (io.flutter, served by no registry): holds the engine's
// platform view factories and creates views when the Dart side asks for one.
package io.flutter.plugin.platform;

import android.content.Context;
import io.flutter.plugin.common.StandardMessageCodec;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewsController implements PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }

    /**
     * Stand-in only (what Flutter does when Dart builds a platform view): the creation params are
     * encoded as Dart encodes them (StandardMessageCodec) and decoded with the factory's codec.
     */
    public PlatformView createView(Context context, int viewId, String viewType, Object params) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) throw new IllegalStateException("No platform view factory for " + viewType);
        Object args = factory.getCreateArgsCodec().decodeMessage(StandardMessageCodec.INSTANCE.encodeMessage(params));
        return factory.create(context, viewId, args);
    }
}
