/*
 * Drives the upgrade plug-in through its Dart channel from a Robolectric MainActivity whose
 * installed package info is rewritten first, so the app-info answer is known. The test then walks
 * the plug-in's order of use: version info, the download folder, progress notifications, and the
 * install intent for a downloaded file. Progress notifications are shown at most once per 500 ms,
 * but the end is always shown. The intent's content URI is finally resolved through the app's
 * FileProvider to show that it leads to that file.
 */
package app.plugins.upgrade;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import androidx.core.content.FileProvider;
import com.ixmeto.swms.MainActivity;
import io.flutter.embedding.android.DartPlayer;
import io.flutter.embedding.android.DartReplies;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradePluginTest {
  private static final String CHANNEL = "xs_upgrade_plugin";

  @Test
  public void dartChecksDownloadsAndInstallsAnUpgrade() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Editing the mutable package info before the activity starts makes getAppInfo answer these
    // values; the version code comes back as a string.
    PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    installed.versionName = "2.3.1";
    installed.versionCode = 231;
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    DartPlayer dart = new DartPlayer(activity);

    assertEquals(Map.of("packageName", "com.xsyxsc.swms", "versionName", "2.3.1", "versionCode", "231"),
        call(dart, "getAppInfo", null));
    String dir = (String) call(dart, "getApkDownloadPath", null);
    // Downloads go to the root of the app's external files directory.
    assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), dir);

    // progress shows at most every 500 ms, except the end; Robolectric's wall clock starts near 0
    // (a device's is far past the first 500 ms), so it first moves on a second
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // This one second sets the clock far enough that the first update, at 10%, is shown.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(call(dart, "notifyProgress", Map.of("progress", 10)));
    assertShown(manager, "正在下载 SWMS\n当前进度: 10%", 10);
    // 499 ms after the last shown update, 20% is dropped and 10% stays.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(499));
    call(dart, "notifyProgress", Map.of("progress", 20));
    assertShown(manager, "正在下载 SWMS\n当前进度: 10%", 10);
    // One more millisecond makes 500 ms, so 30% is shown.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
    call(dart, "notifyProgress", Map.of("progress", 30));
    assertShown(manager, "正在下载 SWMS\n当前进度: 30%", 30);
    // 100% is shown at once as the end, with a finished text and a progress of 0.
    call(dart, "notifyProgress", Map.of("progress", 100));
    assertShown(manager, "SWMS 下载完成", 0);
    // The notification channel is created with low importance.
    assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("XsUpgrade").getImportance());

    File apk = new File(dir, "swms-2.3.1.apk");
    // Four bytes are enough, since only the file's name and size are checked.
    Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
    // A path with no file behind it answers the install error.
    assertEquals("error install", call(dart, "install", Map.of("path", dir + "/none.apk")));
    assertNull(call(dart, "install", Map.of("path", apk.getPath())));
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // Masking the flags checks the read grant alone, whatever other flags are set.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Uri uri = install.getData();
    assertEquals("com.xsyxsc.swms.fileprovider", uri.getAuthority());
    // the content URI leads to the file through the app's FileProvider
    ProviderInfo provider = app.getPackageManager().resolveContentProvider(uri.getAuthority(), PackageManager.GET_META_DATA);
    // The provider is built from the manifest's provider info fetched with its meta-data, so its
    // path configuration applies.
    Robolectric.buildContentProvider(FileProvider.class).create(provider);
    try (Cursor file = app.getContentResolver().query(uri, null, null, null, null)) {
      file.moveToFirst();
      // The display name and the size of 4 show that the URI leads to the file written above.
      assertEquals("swms-2.3.1.apk", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
      assertEquals(4, file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
    }
  }

  private static void assertShown(NotificationManager manager, String text, int progress) {
    // Every update replaces the one notification kept under this fixed id.
    Notification shown = shadowOf(manager).getNotification(9908789);
    assertEquals("XsUpgrade", shown.getChannelId());
    assertEquals(text, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(progress, shown.extras.getInt(Notification.EXTRA_PROGRESS));
  }

  private static Object call(DartPlayer dart, String method, Object arguments) {
    return DartReplies.call(dart, CHANNEL, method, arguments);
  }
}
