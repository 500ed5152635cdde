/*
 * Drives the online-debug plug-in through its Dart method channel inside a Robolectric
 * MainActivity, with one MockWebServer standing in for both the UAT and release backends through
 * the system properties set in setUp. Each test queues the server's replies in the order the
 * plug-in will ask for them and calls a method through call. awaitCalls then waits out the OkHttp
 * threads and runs what they posted to the main looper before the test inspects GlobalConfig,
 * dialogs and toasts. A gray state is a version-check reply whose config has content: it turns
 * debug mode on, and when it comes from initPlugin its content is shown in a dialog. Static
 * singletons and the upload cool-down are reset by reflection, so every test starts as if in a
 * fresh process.
 */
package app.debug.flutter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;
import app.debug.crash.CrashHandler;
import app.debug.feedback.FeedbackUploader;
import app.debug.feedback.ForegroundCallbacks;
import app.debug.network.Environment;
import app.debug.network.GlobalConfig;
import com.blankj.utilcode.util.Utils;
import com.ixmeto.swms.MainActivity;
import io.flutter.embedding.android.DartPlayer;
import io.flutter.embedding.android.DartReplies;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// FeedbackUploader's System.currentTimeMillis() follows Robolectric's clock.
@Config(instrumentedPackages = "app.debug.feedback")
@RunWith(RobolectricTestRunner.class)
public class OnlineDebugPluginTest {
  private static final String CHANNEL = "xs_online_debug_plugin";
  /**
   * This is the path and query of the version check as the server records it; requests to the
   * release URL carry /release in front of it.
   */
  private static final String CHECK = "/api/app/version?appId=com.xsyxsc.swms";
  /**
   * This reply has content in its config, which the tests treat as the gray state; "gray build 7"
   * is the text the dialog must show.
   */
  private static final String GRAY = "{\"config\":{\"content\":\"gray build 7\"}}";
  private final MockWebServer server = new MockWebServer();
  private ActivityController<MainActivity> controller;
  private DartPlayer dart;
  /**
   * This holds the last reply from call; it stays null for methods that answer with no value.
   */
  private Object reply;

  @Before
  public void setUp() throws Exception {
    server.start();
    // The trailing slash of the server's root URL is stripped, so paths joined onto it get no
    // double slash.
    String url = server.url("").toString().replaceAll("/$", "");
    // Both backends point at the one server, the release one under /release, so a test tells them
    // apart by path alone.
    System.setProperty("swms.debug.uatUrl", url);
    System.setProperty("swms.debug.releaseUrl", url + "/release");
    // A new application per test: blankj follows it (its start-up provider does this on a device);
    // the app's process-wide singletons start over as in a new process.
    Utils.init(RuntimeEnvironment.getApplication());
    // Dropping the foreground-callbacks singleton and zeroing the last send time mean no listener
    // from an earlier activity survives and no cool-down is running at the start.
    setStatic(ForegroundCallbacks.class, "instance", null);
    setStatic(FeedbackUploader.class, "lastSendTime", 0L);
    SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // a wall clock, not Robolectric's start near 0
    // Debug mode off in the release environment is the starting state; only a gray check may turn
    // debug mode on.
    GlobalConfig.INSTANCE.setDebugMode(false);
    GlobalConfig.INSTANCE.setEnvironment(Environment.RELEASE);
    // setup() brings the activity through create, start and resume, and the background test later
    // pauses and resumes it again.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    dart = new DartPlayer(controller.get());
  }

  @After
  public void tearDown() throws Exception {
    // Calls still in flight are waited for before the server shuts down, so no OkHttp thread or
    // posted callback leaks into the next test.
    awaitCalls();
    server.shutdown();
  }

  @Test
  public void initPluginChecksTheGrayStateAndShowsItsContent() throws Exception {
    server.enqueue(new MockResponse().setBody(GRAY));
    // initPlugin installs a crash handler; call hands it back after restoring the earlier one, so
    // the last assertion can compare it.
    Thread.UncaughtExceptionHandler installed = call("initPlugin", Map.of("userIdentification", "u1", "ifOpenAutoUpload", true));

    // The wait is bounded at 5 s because the check is sent from an OkHttp thread, not the test
    // thread.
    RecordedRequest check = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("POST " + CHECK, check.getMethod() + " " + check.getPath());
    // Only userIdentification goes into the check's body; ifOpenAutoUpload is not sent.
    assertEquals("{\"userIdentification\":\"u1\"}", check.getBody().readUtf8());
    awaitCalls();
    assertTrue(GlobalConfig.INSTANCE.isDebugMode());
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertSame(dialog, GlobalConfig.INSTANCE.getCurrentDialog());
    // The dialog's content view holds the text as its first child.
    assertEquals("gray build 7", ((TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    assertSame(CrashHandler.Companion.getInstance(), installed);
  }

  @Test
  public void releaseCheckWithEmptyConfigOrErrorStatusStaysOutOfDebugMode() throws Exception {
    // There is one reply per check: first an empty config, then a 500 whose body would otherwise
    // be the gray state. Neither may turn debug mode on.
    server.enqueue(new MockResponse().setBody("{\"config\":{}}"));
    server.enqueue(new MockResponse().setResponseCode(500).setBody(GRAY));
    call("initPlugin", Map.of("userIdentification", "u1", "ifRelease", true));
    // initPlugin answers at once with no value, and the check finishes later on its own thread.
    assertNull(reply);
    // ifRelease sends the check to the release URL.
    assertEquals("/release" + CHECK, server.takeRequest(5, TimeUnit.SECONDS).getPath());
    awaitCalls();
    call("setUserInfo", Map.of("userIdentification", "u2"));
    assertNull(reply);
    // This takes setUserInfo's check off the server so that awaitCalls sees its reply handled.
    server.takeRequest(5, TimeUnit.SECONDS);
    awaitCalls();

    assertFalse(GlobalConfig.INSTANCE.isDebugMode());
    assertNull(ShadowDialog.getLatestDialog());
    // Outside debug mode, uploadLogFile answers nothing and sends nothing; the server still counts
    // only the two checks.
    call("uploadLogFile", null);
    assertNull(reply);
    assertEquals(2, server.getRequestCount());
  }

  @Test
  public void setUserInfoStoresTheUserAndChecksAgainQuietly() throws Exception {
    server.enqueue(new MockResponse().setBody(GRAY));
    // setUserInfo stores the user and checks too. A gray reply turns debug mode on, but unlike
    // initPlugin it shows no dialog.
    call("setUserInfo", Map.of("userIdentification", "u2", "userId", "7", "userName", "Ann"));

    assertEquals("{\"userIdentification\":\"u2\"}", server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8());
    awaitCalls();
    assertEquals("7", GlobalConfig.INSTANCE.getUserId());
    assertEquals("Ann", GlobalConfig.INSTANCE.getUserName());
    assertTrue(GlobalConfig.INSTANCE.isDebugMode());
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void uploadLogFileSendsTheZippedLogsOnceIn30Seconds() throws Exception {
    // The replies come in order: the gray check from setUserInfo, then one success for each upload
    // that gets past the cool-down.
    server.enqueue(new MockResponse().setBody(GRAY));
    server.enqueue(new MockResponse().setBody("{\"code\":0}"));
    server.enqueue(new MockResponse().setBody("{\"code\":0}"));
    call("setUserInfo", Map.of("userIdentification", "13800000000", "userId", "7", "userName", "张三"));
    server.takeRequest(5, TimeUnit.SECONDS);
    awaitCalls();
    // An app.log in the log directory gives the upload something to zip.
    writeLog();

    call("uploadLogFile", null);
    RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
    awaitCalls();
    assertEquals("POST /release/api/upload/addFeedback", upload.getMethod() + " " + upload.getPath());
    // The name reaches the header percent-escaped, since HTTP header values must be ASCII, while
    // the multipart body below keeps it as written.
    assertEquals("%E5%BC%A0%E4%B8%89", upload.getHeader("userName"));
    assertEquals("13800000000", upload.getHeader("mobile"));
    String body = upload.getBody().readUtf8();
    assertTrue(body, body.contains("name=\"feedbackFile\"; filename=\"LogCompress.zip\""));
    // The appId part carries its own Content-Length: 15, the byte length of the app id that
    // follows.
    assertTrue(body, body.contains("name=\"appId\"\r\nContent-Length: 15\r\n\r\ncom.xsyxsc.swms"));
    assertTrue(body, body.contains("\r\n\r\n张三\r\n"));
    // The zip is deleted once it has been sent.
    assertFalse(new File(GlobalConfig.INSTANCE.getLogZipPath()).exists());

    // At 29 s after the first upload the 30 s cool-down is still running, so this call only shows
    // a toast and makes no request.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(29));
    call("uploadLogFile", null);
    TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
    assertTrue(toast.getText().toString().startsWith("日志发送过于CD中"));
    // There are two requests so far: the check and the first upload.
    assertEquals(2, server.getRequestCount());
    // One more second reaches 30 s, where an upload goes out again and takes the third queued
    // reply.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    call("uploadLogFile", null);
    assertEquals("/release/api/upload/addFeedback", server.takeRequest(5, TimeUnit.SECONDS).getPath());
  }

  @Test
  public void backgroundDismissesTheDialogAndUploadsForegroundChecksAgain() throws Exception {
    // The replies come in order: the gray check, the upload made on going to the background, then
    // a check with no config on coming back.
    server.enqueue(new MockResponse().setBody(GRAY));
    server.enqueue(new MockResponse().setBody("{\"code\":0}"));
    server.enqueue(new MockResponse().setBody("{}"));
    call("initPlugin", Map.of("userIdentification", "u1", "ifOpenAutoUpload", true));
    server.takeRequest(5, TimeUnit.SECONDS);
    awaitCalls();
    writeLog();
    Dialog dialog = GlobalConfig.INSTANCE.getCurrentDialog();

    controller.pause();
    // The background work runs 200 ms after pause: at 199 ms the dialog still shows, and at 200 ms
    // it is gone.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(199));
    assertTrue(dialog.isShowing());
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    assertFalse(dialog.isShowing());
    // The upload made on going to the background goes to the UAT URL, with no /release prefix.
    assertEquals("/api/upload/addFeedback", server.takeRequest(5, TimeUnit.SECONDS).getPath());

    controller.resume();
    // Coming back to the foreground checks the version again.
    assertEquals(CHECK, server.takeRequest(5, TimeUnit.SECONDS).getPath());
  }

  /** Dart's call, its reply kept in reply; CrashHandler, which initPlugin installs, is taken out again at once (it ends the process). */
  private Thread.UncaughtExceptionHandler call(String method, Object args) {
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    reply = DartReplies.call(dart, CHANNEL, method, args);
    // The handler in place right after the call is the one the call installed. Putting the earlier
    // one back at once keeps it from handling a later failure in the test run.
    Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(before);
    return installed;
  }

  /** Waits until no OkHttp call runs (its thread carries the URL while it does), then runs what they posted. */
  private static void awaitCalls() throws InterruptedException {
    // This polls every 10 ms, at most 500 times (about 5 s), while any thread named like a running
    // OkHttp call exists.
    for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("OkHttp http")); i++) {
      Thread.sleep(10);
    }
    // Once the calls are done, the callbacks they posted to the main looper are run.
    shadowOf(getMainLooper()).idle();
  }

  private static void writeLog() throws Exception {
    File dir = new File(GlobalConfig.INSTANCE.getLogDir());
    // mkdirs comes first because the log directory may not exist yet in a fresh application.
    dir.mkdirs();
    Files.writeString(new File(dir, "app.log").toPath(), "line 1\n");
  }

  private static void setStatic(Class<?> type, String name, Object value) throws Exception {
    java.lang.reflect.Field field = type.getDeclaredField(name);
    // The owner passed to set is null because the field is static.
    field.setAccessible(true);
    field.set(null, value);
  }
}
