// Stand-in for HeyTap push (com.heytap.msp.push, the OPPO/OnePlus push SDK, served by no registry).
// Push is supported when the device has HeyTap's push service app (com.heytap.mcs, or
// com.coloros.mcs on older systems). The register id comes from that service: a run or test plays
// it with setRegisterID. Requests for notification permission are counted.
package com.heytap.msp.push;

import android.content.Context;
import android.content.pm.PackageManager;

public class HeytapPushManager {
    private static Context context;
    private static String registerID;
    private static int notificationPermissionRequests;

    /**
     * needLog is ignored here, whereas in HeyTap's SDK it turns the SDK's own logging on.
     */
    public static void init(Context context, boolean needLog) {
        HeytapPushManager.context = context.getApplicationContext();
    }

    public static boolean isSupportPush() {
        if (context == null) return false;
        for (String service : new String[] {"com.heytap.mcs", "com.coloros.mcs"}) {
            try {
                context.getPackageManager().getPackageInfo(service, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not this one
            }
        }
        return false;
    }

    public static String getRegisterID() {
        return registerID;
    }

    public static void requestNotificationPermission() {
        notificationPermissionRequests++;
    }

    /** Stand-in only: the HeyTap service hands out a register id (null: none yet). */
    public static void setRegisterID(String id) {
        registerID = id;
    }

    /** Stand-in only: how often notification permission was requested. */
    public static int getNotificationPermissionRequests() {
        return notificationPermissionRequests;
    }
}
