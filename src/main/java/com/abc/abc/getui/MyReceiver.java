/*
 * To receive anything it must be registered at runtime with LocalBroadcastManager for
 * IntentService.ACTION. Each broadcast opens a new dialog, so several messages stack several
 * dialogs.
 */
package com.abc.abc.getui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the text of each push message that IntentService broadcasts to the player, in a dialog on
 * the activity it was made with.
 */
public class MyReceiver extends BroadcastReceiver {
    /**
     * A dialog needs an activity window, so the receiver holds the activity and does not use the
     * context it is given.
     */
    private final Activity activity;

    public MyReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String text = intent.getStringExtra(IntentService.EXTRA_MESSAGE);
        // A missing extra gives a null text. The OK button has no listener and only closes the
        // dialog.
        new AlertDialog.Builder(activity).setMessage(text)
                .setNeutralButton(android.R.string.ok, null).show();
    }
}
