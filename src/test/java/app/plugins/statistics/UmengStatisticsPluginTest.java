/*
 * Calls each method of the statistics plug-in through its Dart channel in a Robolectric
 * MainActivity and checks what reached the Umeng SDK. It looks at the SDK's static config, the
 * shared preferences it writes and its page mode. A replaced default ProxySelector logs every
 * HTTP(S) URI opened during the test and routes it to a dead loopback port, so the final assertion
 * shows the SDK sent nothing. After each call, the queued work of every looper is run, so the
 * SDK's effects are visible before asserting.
 */
package app.plugins.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import com.ixmeto.swms.MainActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import io.flutter.embedding.android.DartPlayer;
import io.flutter.embedding.android.DartReplies;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UmengStatisticsPluginTest {
  private static final String CHANNEL = "xs_statistics";

  @Test
  public void dartCallsReachUmengWhichUploadsNothing() throws Exception {
    // every HTTP(S) connection opened meanwhile is noted and sent to a closed loopback port
    List<URI> opened = new CopyOnWriteArrayList<>();
    // The default selector is process-wide, so the original is kept here and put back in finally.
    ProxySelector system = ProxySelector.getDefault();
    ProxySelector.setDefault(new ProxySelector() {
      @Override public List<Proxy> select(URI uri) {
        opened.add(uri);
        return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
      }
      @Override public void connectFailed(URI uri, SocketAddress address, IOException e) {}
    });
    try {
      Application app = RuntimeEnvironment.getApplication();
      // The activity is launched with the package's launch intent, as from the home screen.
      MainActivity activity = Robolectric.buildActivity(MainActivity.class,
          app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
      DartPlayer dart = new DartPlayer(activity);

      // The arguments are in order: Android key, iOS key and channel. preInit keeps the first and
      // the third.
      List<String> keys = Arrays.asList("5ff2bd6438189951eeb2dfda", "ios-key", "warehouse");
      assertEquals(true, call(dart, "preInit", keys));
      assertEquals("5ff2bd6438189951eeb2dfda", UMConfigure.sAppkey);
      assertEquals("warehouse", UMConfigure.sChannel);
      assertEquals(true, call(dart, "init", keys));
      // init answers true, and the SDK then reports itself initialised.
      assertTrue(UMConfigure.getInitStatus());

      // The plug-in answers the SDK's test device info as a JSON string, with element 0 as
      // device_id and element 1 as mac.
      JSONObject device = new JSONObject((String) call(dart, "getTestDeviceInfo", null));
      String[] umeng = UMConfigure.getTestDeviceInfo(app);
      assertEquals(umeng[0], device.getString("device_id"));
      assertEquals(umeng[1], device.getString("mac"));
      assertEquals("Android " + Build.VERSION.RELEASE, call(dart, "getPlatformVersion", null));

      // what the SDK records of a session: the signed-in user and its count of events
      SharedPreferences user = app.getSharedPreferences("mobclick_agent_user_" + app.getPackageName(), 0);
      // These two preference files are where the SDK keeps the user and the session.
      SharedPreferences session = app.getSharedPreferences("umeng_general_config", 0);
      assertNull(call(dart, "onEvent", List.of("pick_done", Map.of("count", 3))));
      assertNull(call(dart, "onProfileSignIn", List.of("picker-7")));
      // One event raises the session's event count to 1, and sign-in stores the user id under
      // au_u.
      assertEquals(1, session.getInt("ekvc", 0));
      assertEquals("picker-7", user.getString("au_u", null));

      assertNull(call(dart, "setPageCollectionModeManual", null));
      // Manual mode is read back from the static field the SDK keeps for it.
      assertEquals(MobclickAgent.PageMode.MANUAL, UMConfigure.AUTO_ACTIVITY_PAGE_COLLECTION);
      assertNull(call(dart, "onPageStart", List.of("pick_list")));
      assertNull(call(dart, "onPageEnd", List.of("pick_list")));
      assertNull(call(dart, "reportError", List.of("printer offline")));
      assertNull(call(dart, "onProfileSignOff", null));
      assertNull(call(dart, "onKillProcess", null));
      // Signing off empties the user preferences, and onKillProcess ends the session, leaving a
      // non-zero end time.
      assertTrue(user.getAll().isEmpty());
      assertTrue(session.getLong("session_end_time", 0) > 0);
      assertNull(call(dart, "setPageCollectionModeAuto", null));
      assertEquals(MobclickAgent.PageMode.AUTO, UMConfigure.AUTO_ACTIVITY_PAGE_COLLECTION);

      // No connection was opened at all, so nothing was uploaded.
      assertEquals(List.of(), opened);
    } finally {
      ProxySelector.setDefault(system);
    }
  }

  /** Runs what the plug-in and the SDK queued on their loopers. */
  private static void idleUmeng() {
    // Three passes run over every looper, because work run on one looper may post more work to
    // another.
    for (int round = 0; round < 3; round++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }
  }

  private static Object call(DartPlayer dart, String method, Object arguments) {
    Object reply = DartReplies.call(dart, CHANNEL, method, arguments);
    // Each call idles afterwards, so a reply is returned only once the SDK's queued work has run.
    idleUmeng();
    return reply;
  }
}
