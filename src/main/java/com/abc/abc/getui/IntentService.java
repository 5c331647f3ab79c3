/*
 * Each pass-through message from the push SDK is turned into a local broadcast with ACTION. The
 * broadcast carries the payload as a string under EXTRA_MESSAGE, and only receivers registered for
 * ACTION with LocalBroadcastManager get it.
 */
package com.abc.abc.getui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * Receives the push SDK's messages and broadcasts each payload's text in-process, where MyReceiver
 * shows it.
 */
public class IntentService extends GTIntentService {
    public static final String ACTION = "com.abc.abc.getui.BROADCAST";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage message) {
        Intent intent = new Intent(ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The payload bytes are decoded with the platform default charset, which is UTF-8 on
        // Android.
        intent.putExtra(EXTRA_MESSAGE, new String(message.getPayload()));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
