/*
 * Checks BadgeBroadcaster.sendBadge under Robolectric. A badge Intent is sent again with the BADGE
 * action, extras kept, to each receiver the package manager resolves, and each copy is bound to
 * that receiver's package. When no receiver resolves, sendBadge throws BadgeException and sends
 * nothing. Receivers are registered on the shadow package manager, and what was sent is read from
 * the shadow application.
 */
package app.badge.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import org.robolectric.RuntimeEnvironment;
import app.badge.BadgeException;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadgeBroadcasterTest {
  /**
   * The action the copies carry, not the one on the Intent passed in.
   */
  private static final String BADGE = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE";
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void sendsTheBadgeCopyToResolvedReceivers() throws BadgeException {
    ComponentName receiver = new ComponentName("com.launcher", "com.launcher.BadgeReceiver");
    // Both the receiver and its BADGE filter are registered, so the shadow package manager
    // resolves it.
    shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
    shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(BADGE));

    BadgeBroadcaster.sendBadge(app, new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", 3));

    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    assertEquals(1, sent.size());
    assertEquals(BADGE, sent.get(0).getAction());
    // The extra survives the copy: 3 in, 3 out.
    assertEquals(3, sent.get(0).getIntExtra("badge_count", 0));
  }

  @Test
  public void eachCopyIsLimitedToItsReceiversPackage() throws BadgeException {
    // as a device's package manager resolves it: no resolvePackageName (Robolectric's own fills it in)
    ResolveInfo receiver = new ResolveInfo();
    receiver.activityInfo = new ActivityInfo();
    receiver.activityInfo.packageName = "com.launcher";
    // Registered against the Intent itself, so it resolves with only activityInfo.packageName to
    // give the copy's package.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), receiver);

    BadgeBroadcaster.sendBadge(app, new Intent("android.intent.action.BADGE_COUNT_UPDATE"));

    assertEquals("com.launcher", shadowOf(app).getBroadcastIntents().get(0).getPackage());
  }

  @Test
  public void throwsWhenNoReceiverResolves() {
    // Each test starts with a fresh application, so no receiver resolves here.
    assertThrows(BadgeException.class,
        () -> BadgeBroadcaster.sendBadge(app, new Intent("android.intent.action.BADGE_COUNT_UPDATE")));
    // The throw comes before any broadcast.
    assertEquals(0, shadowOf(app).getBroadcastIntents().size());
  }
}
