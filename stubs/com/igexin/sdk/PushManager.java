// Stand-in for the Getui push SDK (com.igexin.sdk, served by no registry): the SDK's entry point.
// initialize starts the app's push service as the SDK does; the intent service, alias and tags
// it is asked for are kept (the real SDK sends them to the push platform, here none is reached),
// so a run or test can read what the app asked.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private Class<?> intentService;
    private String alias;
    private Tag[] tags;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public <T extends Service> void initialize(Context context, Class<T> userServiceName) {
        context.startService(new Intent(context, userServiceName));
    }

    public <T extends GTIntentService> void registerPushIntentService(Context context, Class<T> userIntentService) {
        intentService = userIntentService;
    }

    /**
     * sn is dropped and no command result follows, whereas Getui's SDK reports the binding to the
     * intent service's onReceiveCommandResult.
     */
    public void bindAlias(Context context, String alias, String sn) {
        this.alias = alias;
    }

    public void setTag(Context context, Tag[] tags, String sn) {
        this.tags = tags;
    }

    /** Stand-in only: the intent service registered. */
    public Class<?> getIntentService() {
        return intentService;
    }

    /** Stand-in only: the alias last bound. */
    public String getAlias() {
        return alias;
    }

    /** Stand-in only: the tags last set. */
    public Tag[] getTags() {
        return tags;
    }
}
