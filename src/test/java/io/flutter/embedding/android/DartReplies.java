/*
 * Sends one method call as Dart would through a DartPlayer, idles the main looper once and returns
 * whatever reply was given by then. Errors and unknown methods become strings, so tests compare
 * every kind of reply with a single equality check.
 */
package io.flutter.embedding.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.plugin.common.MethodChannel;

/** For tests: a method call from Dart and the reply it gets once the main looper is idle. */
public final class DartReplies {
  /**
   * Only the static call is used, so no instance is ever made.
   */
  private DartReplies() {}

  /** The reply's value, "error CODE" or "notImplemented"; "no reply" when the plug-in sends none. */
  public static Object call(DartPlayer dart, String channel, String method, Object arguments) {
    // A one-slot array lets the anonymous Result write the reply; the default "no reply" stays if
    // the plug-in has not answered yet.
    Object[] reply = {"no reply"};
    dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
      @Override public void success(Object result) { reply[0] = result; }
      @Override public void error(String code, String message, Object details) { reply[0] = "error " + code; }
      @Override public void notImplemented() { reply[0] = "notImplemented"; }
    });
    // A reply sent later, from another thread, is not seen, because the reply is read right after
    // this single idle.
    shadowOf(getMainLooper()).idle();
    return reply[0];
  }
}
