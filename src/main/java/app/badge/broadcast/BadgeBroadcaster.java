/*
 * Sends a badge intent to every broadcast receiver that resolves for it, one package-targeted copy
 * per receiver. sendBadge on Android 8.0 and later first tries a copy carrying the generic badge
 * action and falls back to the caller's intent only if sendToReceivers throws BadgeException
 * because nothing resolved.
 */
package app.badge.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import app.badge.BadgeException;

import java.util.Collections;
import java.util.List;

public class BadgeBroadcaster {

  public static List<ResolveInfo> queryReceivers(Context context, Intent intent) {
    final PackageManager packageManager = context.getPackageManager();
    final List<ResolveInfo> infos = packageManager.queryBroadcastReceivers(intent, 0);
    // A null answer becomes an empty list, so callers only need the size check.
    if (infos == null) return Collections.emptyList();

    return infos;
  }

  public static void sendBadge(Context context, Intent intent) throws BadgeException {
    boolean oSuccess = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // On Android 8.0+ the generic badge action is tried first, the original intent is the fallback
      final Intent oIntent = new Intent(intent);
      oIntent.setAction("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE");
      try {
        sendToReceivers(context, oIntent);
        oSuccess = true;
      } catch (BadgeException ignored) {
      }
    }

    if (!oSuccess) {
      sendToReceivers(context, intent);
    }
  }

  public static void sendToReceivers(Context context, Intent intent) throws BadgeException {

    final List<ResolveInfo> infos = queryReceivers(context, intent);
    if (infos.size() == 0) {
      throw new BadgeException("unable to resolve intent: " + intent.toString());
    }

    for (ResolveInfo info : infos) {
      // Each receiver gets its own copy, so setting the package leaves the caller's intent and the
      // next copy untouched; a package listed twice is sent to twice.
      final Intent launchableIntent = new Intent(intent);
      if (info != null) {
        launchableIntent.setPackage(info.activityInfo.packageName);
        context.sendBroadcast(launchableIntent);
      }
    }
  }
}
