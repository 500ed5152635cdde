/*
 * Boots the whole app under Robolectric the way a device does, then acts out a script of options.
 * Content providers are created first, then the launcher activity is opened through open(), which
 * lays out the window, prints its view tree and saves a PNG. A DartPlayer wraps that
 * FlutterActivity to make channel calls. Each option is parsed from the argument list, plain()
 * turns its optional JSON into maps, lists and boxed values, and the main looper is idled
 * afterwards so replies and events print in order.
 */
package com.ixmeto.swms;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.ixmeto.webview.WebViewTestSupportKt;
import io.flutter.embedding.android.DartPlayer;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (tools/start.sh; not a test, left out of the test run): starts the app as a
 * device would (its launcher intent), prints the plug-ins, channels and window of MainActivity and
 * saves a screenshot, then runs the options in -Dstart.args (one word a line), playing the Dart
 * side and the device. JSON values: objects become maps, arrays lists.
 *   --call CHANNEL METHOD [JSON]   method call from Dart; prints the reply
 *   --listen CHANNEL [JSON]        listens to an event channel; prints its events
 *   --cancel CHANNEL               ends that listen
 *   --broadcast ACTION [JSON]      sends a broadcast, a JSON object's members as extras
 *   --open CLASS [JSON]            opens an activity of the app with extras; prints and screenshots it
 *                                  (a string "enum:pkg.Type.NAME" is that enum constant)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void start() throws Exception {
    // X5 finds no network (as in the tests): a start run reaches nothing but loopback
    WebViewTestSupportKt.noNetwork(app);
    // the app's content providers start first, as on a device (Robolectric creates none by itself)
    for (ProviderInfo provider : app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
      // Each provider is created with its ProviderInfo, so it gets the authority declared for it,
      // in the order the package lists them.
      Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
    }
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The launcher activity must be a FlutterActivity, or the cast throws.
    DartPlayer dart = new DartPlayer((FlutterActivity) open(launch));
    System.out.println("plug-ins: " + dart.plugins());
    System.out.println("channels: " + dart.channels());
    String given = System.getProperty("start.args", "").trim();
    // An empty or absent property gives no options; otherwise there is one argument per line.
    List<String> args = given.isEmpty() ? List.of() : Arrays.asList(given.split("\n"));
    for (int i = 0; i < args.size(); ) {
      // Each option consumes its name, for --call also a method, then one JSON value if the next
      // argument does not start with --. For --call ch m {"a":1} --cancel ch, the first pass moves
      // i from 0 to 4 with the map {a=1}, and the second from 4 to 6 with no JSON. An option
      // missing its name or method runs past the list and throws IndexOutOfBoundsException.
      String option = args.get(i++), name = args.get(i++);
      String method = option.equals("--call") ? args.get(i++) : null;
      Object json = i < args.size() && !args.get(i).startsWith("--") ? plain(new JSONTokener(args.get(i++)).nextValue()) : null;
      switch (option) {
        case "--call": dart.invokeMethod(name, method, json, reply("reply " + name + " " + method)); break;
        case "--listen": dart.listen(name, json, events("event " + name)); break;
        case "--cancel": dart.cancel(name, json); break;
        case "--broadcast": app.sendBroadcast(extras(new Intent(name), json)); break;
        case "--open": open(extras(new Intent().setClassName(app, name), json)); break;
        default: throw new IllegalArgumentException("unknown option " + option);
      }
      // Drained after every option, so the replies and events it causes print before the next
      // option runs.
      shadowOf(getMainLooper()).idle();
    }
  }

  private Activity open(Intent intent) throws Exception {
    // The intent must name its component; the launcher intent and --open both set one.
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    // a second for what the screen loads in the background (an offline package, say)
    for (int i = 0; i < 50; i++, Thread.sleep(20)) shadowOf(getMainLooper()).idle();
    View root = activity.getWindow().getDecorView();
    System.out.println("window of " + type.getName() + ":");
    print(root, "  ");
    // Sized to the laid-out decor view; Bitmap.createBitmap throws for a zero width or height.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // Named by the activity's simple class name under target/start, so opening the same activity
    // again overwrites its screenshot.
    File png = new File("target/start/" + type.getSimpleName() + ".png");
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + png.getAbsolutePath());
    return activity;
  }

  private static void print(View view, String indent) {
    // One line per view: class, size, resource id name when it has one, text, URL and a note when
    // it is not visible. Children follow one indent deeper.
    String line = indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight();
    // ids with a package part are resources; View.generateViewId() ids have none
    if (view.getId() > 0 && view.getId() >>> 24 != 0 && view.getResources() != null) line += " #" + view.getResources().getResourceEntryName(view.getId());
    if (view instanceof TextView) line += " \"" + ((TextView) view).getText() + "\"";
    if (view instanceof WebView) line += " " + ((WebView) view).getUrl();
    if (view.getVisibility() != View.VISIBLE) line += " (not visible)";
    System.out.println(line);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
  }

  private static MethodChannel.Result reply(String prefix) {
    // Prints each outcome of a Dart method call after the given prefix.
    return new MethodChannel.Result() {
      @Override public void success(Object result) { System.out.println(prefix + ": success " + result); }
      @Override public void error(String code, String message, Object details) { System.out.println(prefix + ": error " + code + " " + message + " " + details); }
      @Override public void notImplemented() { System.out.println(prefix + ": notImplemented"); }
    };
  }

  private static EventChannel.EventSink events(String prefix) {
    return new EventChannel.EventSink() {
      @Override public void success(Object event) { System.out.println(prefix + ": " + event); }
      @Override public void error(String code, String message, Object details) { System.out.println(prefix + ": error " + code + " " + message + " " + details); }
      @Override public void endOfStream() { System.out.println(prefix + ": end of stream"); }
    };
  }

  private static Intent extras(Intent intent, Object json) throws ClassNotFoundException {
    if (json == null) return intent;
    // The JSON must be an object, or the cast fails. Numbers and booleans keep their type, and
    // everything else, nested maps and lists included, is sent as its string form. A JSON null
    // becomes the string "null": {"n":1,"on":true,"x":null} gives int 1, boolean true and "null".
    for (Map.Entry<?, ?> extra : ((Map<?, ?>) json).entrySet()) {
      String key = (String) extra.getKey();
      Object value = extra.getValue();
      if (value instanceof Integer) intent.putExtra(key, (int) value);
      else if (value instanceof Long) intent.putExtra(key, (long) value);
      else if (value instanceof Double) intent.putExtra(key, (double) value);
      else if (value instanceof Boolean) intent.putExtra(key, (boolean) value);
      else if (String.valueOf(value).startsWith("enum:")) intent.putExtra(key, enumConstant(String.valueOf(value).substring(5)));
      else intent.putExtra(key, String.valueOf(value));
    }
    return intent;
  }

  /** "enum:pkg.Type.NAME": that enum constant, as a Serializable extra. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Enum<?> enumConstant(String name) throws ClassNotFoundException {
    int dot = name.lastIndexOf('.');
    // Splits at the last dot: "com.x.Mode.FAST" loads class com.x.Mode and takes FAST. A nested
    // enum needs its binary name with $, as Class.forName expects.
    return Enum.valueOf((Class) Class.forName(name.substring(0, dot)), name.substring(dot + 1));
  }

  private static Object plain(Object json) throws Exception {
    // Recursively turns JSONObject into HashMap, JSONArray into ArrayList and JSONObject.NULL into
    // null; strings, numbers and booleans are returned as the tokener made them.
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(plain(((JSONArray) json).get(i)));
      return list;
    }
    return json == JSONObject.NULL ? null : json;
  }
}
