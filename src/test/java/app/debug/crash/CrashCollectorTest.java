/*
 * Checks that CrashCollector writes an uncaught exception into a crash_ file in GlobalConfig's log
 * directory. A worker thread throws, and its own handler passes the exception to CrashCollector.
 * The test then reads the last crash file listed and matches its text.
 */
package app.debug.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.debug.network.GlobalConfig;
import com.blankj.utilcode.util.Utils;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashCollectorTest {
  @Test
  public void anUncaughtExceptionIsWrittenIntoTheLogDir() throws Exception {
    Utils.init(RuntimeEnvironment.getApplication());
    File dir = new File(GlobalConfig.INSTANCE.getLogDir());
    // null when the directory does not exist yet; in that case exactly one crash file is expected.
    File[] before = dir.listFiles();
    // CrashHandler itself is never installed here (it ends the process): the crashing thread's own
    // handler does what CrashHandler.handleException does before it ends the process.
    Thread worker = new Thread(() -> {
      throw new IllegalStateException("scan queue broke");
    }, "scan-worker");
    worker.setUncaughtExceptionHandler((t, e) -> {
      CrashCollector.Companion.getInstance().init(RuntimeEnvironment.getApplication());
      CrashCollector.Companion.getInstance().onCatchingException(e);
    });
    worker.start();
    // join returns only after the thread's uncaught-exception handler has run, so the report is
    // written before the checks.
    worker.join();

    File[] crashes = dir.listFiles((d, name) -> name.startsWith("crash_"));
    assertEquals(before == null ? 1 : before.length + 1, crashes.length);
    String report = Files.readString(crashes[crashes.length - 1].toPath());
    // (?s) lets .* cross the trace's line breaks; the report opens with a millisecond timestamp,
    // the thread name and the exception, then a frame of this class.
    assertTrue(report, report.matches("(?s)time: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\nthread: scan-worker\n"
        + "java.lang.IllegalStateException: scan queue broke\n\tat app.debug.crash.CrashCollectorTest.*"));
  }
}
