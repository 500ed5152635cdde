/*
 * Drives the activity's event channel end to end under Robolectric. The activity is launched from
 * the package's launch intent, and a Dart-side listener is attached on CHANNEL. Scanner broadcasts
 * sent through the application must then arrive as events, in the order they were sent, and a
 * broadcast without data must surface as an error event. After the listener cancels, later
 * broadcasts must be dropped and no receiver for the scan action may stay registered. The main
 * looper is idled after each step so that work queued on the main thread runs before the next
 * assertion.
 */
package com.ixmeto.swms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import io.flutter.embedding.android.DartPlayer;
import io.flutter.plugin.common.EventChannel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String CHANNEL = "samples.flutter.io/charging";
  private static final String SCAN = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";

  @Test
  public void scannerBroadcastsReachTheDartListenerUntilItCancels() {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() takes the activity through create, start and resume, so whatever it registers in
    // those steps is in place before the listener attaches.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    DartPlayer dart = new DartPlayer(activity);
    List<String> events = new ArrayList<>();
    dart.listen(CHANNEL, null, new EventChannel.EventSink() {
      @Override public void success(Object event) { events.add((String) event); }
      @Override public void error(String code, String message, Object details) { events.add("error " + code); }
      @Override public void endOfStream() { events.add("end"); }
    });
    // Idling here lets any main-thread work begun by listen, such as registering a receiver,
    // finish before the first broadcast is sent.
    shadowOf(getMainLooper()).idle();

    app.sendBroadcast(new Intent(SCAN).putExtra("data", "6901234567892"));
    app.sendBroadcast(new Intent(SCAN).putExtra("data", "QR-42"));
    // A scan broadcast with only a status extra and no data must reach the sink as an error with
    // code UNAVAILABLE, and it must come after the two codes.
    app.sendBroadcast(new Intent(SCAN).putExtra("status", 1));
    shadowOf(getMainLooper()).idle();
    assertEquals(List.of("6901234567892", "QR-42", "error UNAVAILABLE"), events);

    dart.cancel(CHANNEL, null);
    shadowOf(getMainLooper()).idle();
    app.sendBroadcast(new Intent(SCAN).putExtra("data", "late"));
    shadowOf(getMainLooper()).idle();
    // Still three events: the late broadcast produced nothing, and cancel did not call
    // endOfStream, which would have added "end".
    assertEquals(3, events.size());
    assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(r -> r.intentFilter.hasAction(SCAN)));
  }
}
