package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GeTui push SDK's entry point (the SDK is not served and its push server is not
 * rebuilt): it starts the app's push service and keeps the service that receives messages.
 */
public class PushManager {
    private static final PushManager instance = new PushManager();
    private Class<? extends Service> pushIntentService;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context, Class<? extends Service> pushService) {
        context.startService(new Intent(context, pushService));
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        pushIntentService = service;
    }

    /** The service that a message from the push server is delivered to. */
    public Class<? extends Service> getPushIntentService() {
        return pushIntentService;
    }
}
