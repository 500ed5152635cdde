/*
 * Creates the scan platform view through DartPlayer, as Flutter would, and checks it against its
 * two channels. Codes go to Dart as events on EVENTS, and Dart steers scanning with calls on
 * METHODS. Frames are injected into the camera returned by BaseCameraScan.inUse(). settle runs the
 * looper through the delay the view waits before sending a single code. The second test checks
 * that returning to the activity after the camera is granted puts a new camera in use.
 */
package com.ixmeto.hanzoscanplugin.core.scan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static app.scanplugin.ScanPluginTest.twoCodes;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import app.scanplugin.R;
import com.ixmeto.hanzoscanplugin.core.util.QrCodeEncoder;
import com.ixmeto.swms.MainActivity;
import com.king.mlkit.vision.camera.BaseCameraScan;
import io.flutter.embedding.android.DartPlayer;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanPlatformViewTest {
  private static final String EVENTS = "com.ixmeto.scan.callback";
  private static final String METHODS = "com.ixmeto.scan.methodInvoke";

  @Test
  public void scanViewSendsCodesInViewObeysDartAndReleasesTheCameraOnCancel() {
    // Camera permission is granted before the view is created, so the first test starts with a
    // camera running.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    DartPlayer dart = new DartPlayer(activity);
    // params() places a 160 by 160 widget at the top left with a device pixel ratio of 2.
    View view = dart.createView(1, "hanzoscanplugin/scanview", params()).getView();
    List<Object> events = new ArrayList<>();
    // Each callback adds one entry to the list, so the tests check both the order and the kind of
    // every event.
    dart.listen(EVENTS, null, new EventChannel.EventSink() {
      @Override public void success(Object event) { events.add(event); }
      @Override public void error(String code, String message, Object details) { events.add("error " + code); }
      @Override public void endOfStream() { events.add("end"); }
    });
    shadowOf(getMainLooper()).idle();
    BaseCameraScan<?> camera = BaseCameraScan.inUse();

    camera.showFrame(QrCodeEncoder.createQrCode("SHELF-12", 320, null));
    settle();
    // A single code in view is sent as one event after the delay.
    assertEquals(List.of("SHELF-12"), events);

    // scanning paused on the result: Dart continues it, and two codes in view are marked
    invoke(dart, "continueScan");
    camera.showFrame(twoCodes("LEFT-1", "RIGHT-2"));
    settle();
    // Two codes in view are not sent; the view shows its hint and puts a box over each code in
    // rl_multi_result.
    assertEquals(1, events.size());
    assertEquals(View.VISIBLE, view.findViewById(R.id.tv_hint).getVisibility());
    ViewGroup marks = view.findViewById(R.id.rl_multi_result);
    View leftBox = null;
    // The box with the smaller left margin lies over the code drawn on the left of the frame; the
    // other child views of the container are skipped.
    for (int i = 0; i < marks.getChildCount(); i++) {
      View child = marks.getChildAt(i);
      if (child instanceof ScanPlatformView.RectOverlayView
          && (leftBox == null || margin(child) < margin(leftBox))) leftBox = child;
    }
    // Tapping a box sends that box's code alone.
    leftBox.performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals(List.of("SHELF-12", "LEFT-1"), events);

    invoke(dart, "enableTorch");
    assertTrue(camera.isTorchEnabled());
    invoke(dart, "disableTorch");
    assertFalse(camera.isTorchEnabled());
    invoke(dart, "continueScan");
    // After pauseScan the view sends nothing for a new code, so the list stays at two events.
    invoke(dart, "pauseScan");
    camera.showFrame(QrCodeEncoder.createQrCode("SHELF-13", 320, null));
    settle();
    assertEquals(2, events.size());

    // Cancelling the event stream releases the camera, leaving none in use.
    dart.cancel(EVENTS, null);
    shadowOf(getMainLooper()).idle();
    assertNull(BaseCameraScan.inUse());
  }

  @Test
  public void cameraGrantedInSettingsStartsTheScanWhenTheUserComesBack() {
    // No camera permission is granted here, so the view can't scan when it is created.
    ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
    new DartPlayer(host.get()).createView(1, "hanzoscanplugin/scanview", params());
    shadowOf(getMainLooper()).idle();
    // before may be null; assertNotSame only needs the camera after resuming to be a different
    // one.
    BaseCameraScan<?> before = BaseCameraScan.inUse();

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // Stopping and then restarting before resume is the path taken when the user returns from the
    // settings screen, and it must bring up a new camera.
    host.pause().stop().restart().start().resume();
    assertNotSame(before, BaseCameraScan.inUse());
  }

  private static Map<String, Object> params() {
    Map<String, Object> params = new HashMap<>();
    params.put("leftMargin", 0.0);
    params.put("topMargin", 0.0);
    params.put("devicePixelRatio", 2.0);
    params.put("widgetWidth", 160.0);
    params.put("widgetHeight", 160.0);
    return params;
  }

  private static int margin(View box) {
    // Reads the box's horizontal position inside its RelativeLayout container.
    return ((RelativeLayout.LayoutParams) box.getLayoutParams()).leftMargin;
  }

  /** Runs the result found, then the 200 ms the view waits before sending a single code. */
  private static void settle() {
    shadowOf(getMainLooper()).idle();
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
  }

  /** Sends a call from Dart and checks that it is answered. */
  private static void invoke(DartPlayer dart, String method) {
    List<String> replies = new ArrayList<>();
    dart.invokeMethod(METHODS, method, null, new MethodChannel.Result() {
      @Override public void success(Object result) { replies.add("success"); }
      @Override public void error(String code, String message, Object details) { replies.add(code); }
      @Override public void notImplemented() { replies.add("notImplemented"); }
    });
    shadowOf(getMainLooper()).idle();
    // Every view method must answer success exactly once; an error, notImplemented or no answer at
    // all fails here.
    assertEquals(List.of("success"), replies);
  }
}
