// Stand-in for the Getui push SDK (com.igexin.sdk, served by no registry): the SDK's push service,
// which an app extends and hands to PushManager.initialize. The real one holds the connection to
// the push platform; here no platform is reached: a run or test plays the SDK by calling the
// callbacks of the app's GTIntentService as the SDK would.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
