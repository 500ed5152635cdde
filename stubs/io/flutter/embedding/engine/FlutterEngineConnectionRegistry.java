// Stand-in for the Flutter embedding (io.flutter, served by no registry): attaches plug-ins to
// their engine and to the engine's activity, and passes the activity's results to the listeners
// plug-ins registered.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.List;

public class FlutterEngineConnectionRegistry implements PluginRegistry {
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private Binding activityBinding;

    FlutterEngineConnectionRegistry(Context applicationContext, FlutterEngine engine) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(applicationContext, engine,
                engine.getDartExecutor(), engine.getPlatformViewsController());
    }

    @Override
    public void add(FlutterPlugin plugin) {
        // A plug-in of a class already added is added and attached again in this stub, whereas
        // Flutter logs a warning and ignores it.
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    @Override
    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        // The first plug-in that is an instance of the class matches, so a subclass counts,
        // whereas Flutter looks the exact class up in a map.
        for (FlutterPlugin plugin : plugins) if (pluginClass.isInstance(plugin)) return plugin;
        return null;
    }

    /** Stand-in only: the class names of the plug-ins added. */
    public List<String> getPluginNames() {
        List<String> names = new ArrayList<>();
        for (FlutterPlugin plugin : plugins) names.add(plugin.getClass().getName());
        return names;
    }

    public void attachToActivity(Activity activity) {
        // A binding that is already there is replaced without detaching its plug-ins in this stub,
        // whereas Flutter detaches the earlier activity first.
        activityBinding = new Binding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void detachFromActivity() {
        if (activityBinding == null) return;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
        }
        activityBinding = null;
    }

    /** Every listener sees the result; true when one of them handled it. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (activityBinding == null) return false;
        for (ActivityResultListener listener : new ArrayList<>(activityBinding.resultListeners)) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;
        if (activityBinding == null) return false;
        for (RequestPermissionsResultListener listener : new ArrayList<>(activityBinding.permissionsListeners)) {
            handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
        }
        return handled;
    }

    void destroy() {
        detachFromActivity();
        for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(pluginBinding);
        plugins.clear();
    }

    private static final class Binding implements ActivityPluginBinding {
        private final Activity activity;
        private final List<ActivityResultListener> resultListeners = new ArrayList<>();
        private final List<RequestPermissionsResultListener> permissionsListeners = new ArrayList<>();

        Binding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(ActivityResultListener listener) {
            resultListeners.add(listener);
        }

        @Override
        public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionsListeners.add(listener);
        }
    }
}
