package com.solrarel.DeadAheadTactics;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Singleton that schedules local notifications through AlarmManager. Init must run before Schedule
 * or Cancel, because both use alarmManager.
 */
public class UnityNotifications {
    private static UnityNotifications instance = null;
    /**
     * Decides whether a fired alarm only reaches callbackHandler or also posts a system
     * notification.
     */
    private boolean visible;
    private AlarmManager alarmManager;

    private INotificationCallbackHandler callbackHandler = null;

    private UnityNotifications() {
    }

    /**
     * Lazily created and not synchronized.
     */
    public static UnityNotifications Instance() {
        if (instance == null) {
            instance = new UnityNotifications();
        }
        return instance;
    }

    public void Init(INotificationCallbackHandler callbackHandler) {
        Log.d("Solrarel Notifications", "Init");
        alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        this.callbackHandler = callbackHandler;
        visible = true;
        Intent intent = UnityPlayer.currentActivity.getIntent();
        // These extras are present only when the activity was launched from a posted notification.
        // An id of -1 means absent.
        String eventData = intent.getStringExtra("com.solrarel.deadaheadtactics.notifications.eventdata");
        int id = intent.getIntExtra("com.solrarel.deadaheadtactics.notifications.id", -1);
        if (eventData != null && id != -1) {
            Log.d("Solrarel Notifications", String.format("Has launch options: id = %d, eventData = %s", id, eventData));
            // Init sets visible to true, so this launch path does not post the notification again.
            callbackHandler.HandleLocalNotificationOnLaunch(id, eventData);
        }
    }

    public void Schedule(int id, String appName, String text, int delay, String eventData) {
        Log.d("Solrarel Notifications", String.format("Schedule(%d, %s, %s, %d, %s)", id, appName, text, delay, eventData));
        Intent intent = new Intent(UnityPlayer.currentActivity, UnityNotificationsReceiver.class);
        intent.putExtra("com.solrarel.deadaheadtactics.notifications.id", id);
        intent.putExtra("com.solrarel.deadaheadtactics.notifications.text", text);
        intent.putExtra("com.solrarel.deadaheadtactics.notifications.eventdata", eventData);
        intent.putExtra("com.solrarel.deadaheadtactics.notifications.appname", appName);
        // The id doubles as the request code. Scheduling the same id again updates the extras and
        // replaces the earlier alarm for that PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // delay is in milliseconds on the elapsed-realtime clock, so wall-clock changes do not
        // shift it. For example, delay 60000 fires one minute after scheduling, waking the device
        // if it is asleep.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
    }

    public void Cancel(int id) {
        Log.d("Solrarel Notifications", String.format("Cancel. id = %d", id));
        Intent intent = new Intent(UnityPlayer.currentActivity, UnityNotificationsReceiver.class);
        // PendingIntent matching ignores extras, so this bare intent finds the one Schedule made
        // for this id. FLAG_NO_CREATE gives null when none exists, making Cancel a no-op.
        PendingIntent sender = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_NO_CREATE);
        if (sender != null) {
            alarmManager.cancel(sender);
            sender.cancel();
        }
    }

    public static class UnityNotificationsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Solrarel Notifications", "OnReceive " + intent);
            String text = intent.getStringExtra("com.solrarel.deadaheadtactics.notifications.text");
            int id = intent.getIntExtra("com.solrarel.deadaheadtactics.notifications.id", -1);
            String eventData = intent.getStringExtra("com.solrarel.deadaheadtactics.notifications.eventdata");
            String app = intent.getStringExtra("com.solrarel.deadaheadtactics.notifications.appname");
            // text, id and eventData are required. appName may be null, which leaves the title
            // empty.
            if (text != null && id != -1 && eventData != null) {
                // instance is null when the process was started only for this broadcast, so a
                // notification is posted instead.
                if (instance != null && instance.callbackHandler != null) {
                    instance.callbackHandler.RaiseLocalNotificationReceived(id, eventData);
                }
                if (instance != null && instance.visible) {
                    // If application raise event properly. Don't display notification.
                } else {
                    Log.d("Solrarel Notifications", "OnReceive has no visible application");

                    Intent launchIntent = new Intent(context, ExtendedUnityPlayerActivity.class);
                    // The id in the data URI makes launch intents differ under filterEquals.
                    // Without it, request code 0 plus FLAG_UPDATE_CURRENT would overwrite another
                    // id's extras.
                    launchIntent.setData(new Uri.Builder().appendQueryParameter("id", Integer.toString(id)).build());

                    Log.d("Solrarel Notifications", String.format("Has extra options: id = %d, eventData = %s", id, eventData));
                    launchIntent.putExtra("com.solrarel.deadaheadtactics.notifications.id", id);
                    launchIntent.putExtra("com.solrarel.deadaheadtactics.notifications.eventdata", eventData);
                    PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(com.solrarel.DeadAheadTactics.gplay.R.drawable.ic_notification)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), com.solrarel.DeadAheadTactics.gplay.R.drawable.ic_notification))
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setContentTitle(app)
                            .setContentText(text)
                            .setTicker(text)
                            .setAutoCancel(true)
                            .setContentIntent(launchPendingIntent)
                            .build();
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        // The notification id equals the schedule id, so a later notification with
                        // the same id replaces the shown one.
                        manager.notify(id, notification);
                    }
                }
            } else {
                Log.d("Solrarel Notifications", "invalid extras");
            }
        }
    }

    public void onStart() {
        visible = true;
    }

    public void onStop() {
        visible = false;
    }
}
