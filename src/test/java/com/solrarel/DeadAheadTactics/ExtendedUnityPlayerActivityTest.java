/*
 * Robolectric tests that drive ExtendedUnityPlayerActivity through Host and check only its visible
 * effects. They cover permission requests, the push service and its dialogs, the
 * application-active flag, cross-promotion launches, the native crash, and UnityNotifications
 * scheduling, launch data and posting. Assertions read Robolectric shadows and the events list
 * kept by the test's own handler.
 */
package com.solrarel.DeadAheadTactics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;

import com.abc.abc.getui.IntentService;
import com.abc.abc.getui.PushService;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTTransmitMessage;
import com.solrarel.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtendedUnityPlayerActivityTest {
    /**
     * Records each handler callback as text, so a test compares the whole sequence at once, as in
     * "[launch 4 daily]". It starts empty in every test because JUnit makes a new instance per
     * test.
     */
    private final List<String> events = new ArrayList<>();
    private final INotificationCallbackHandler handler = new INotificationCallbackHandler() {
        public void RaiseLocalNotificationReceived(int id, String data) { events.add("received " + id + " " + data); }
        public void HandleLocalNotificationOnLaunch(int id, String data) { events.add("launch " + id + " " + data); }
    };
    /**
     * The shared source of the package manager, alarm and notification services whose shadows the
     * tests read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void launchAsksPermissionsStartsPushAndShowsFloatingView() throws Exception {
        ExtendedUnityPlayerActivity activity = Host.launch();

        // Both permissions are asked for in one request; which permissions they are is not
        // checked.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // A launch starts PushService and registers IntentService as the class the push SDK
        // delivers messages to.
        assertEquals(PushService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(IntentService.class, PushManager.getInstance().getPushIntentService());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The floating view is expected to be the last child added to the content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof Button);
    }

    @Test
    public void pushMessageIsShownInADialog() throws Exception {
        Host.launch();
        // Builds whatever class the launch registered with PushManager, rather than naming
        // IntentService directly.
        GTIntentService service = (GTIntentService) Robolectric.buildService(PushManager.getInstance().getPushIntentService()).create().get();

        // The text travels from the service's local broadcast to a dialog that appears only after
        // the main looper runs, so the test waits for it below.
        service.onReceiveMessageData(service, new GTTransmitMessage("Double rewards today".getBytes()));
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertEquals("Double rewards today", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void activeOnlyBetweenStartAndStop() throws Exception {
        ActivityController<ExtendedUnityPlayerActivity> controller = Host.launch(null);
        // The flag is static and read without an activity reference; it is set once the activity
        // has started and cleared by stop.
        assertTrue(ExtendedUnityPlayerActivity.IsApplicationActive());
        controller.pause().stop();
        assertFalse(ExtendedUnityPlayerActivity.IsApplicationActive());
    }

    @Test
    public void crossPromo() throws Exception {
        // With no CrossPromoSource extra the source is an empty string, not null.
        assertEquals("", Host.launch().GetCrossPromoSource());
        ExtendedUnityPlayerActivity activity = Host.launch(new Intent().putExtra("CrossPromoSource", "banner")).get();
        // Clears any activity the launch itself started, so the checks below see only what
        // LaunchDeadAhead starts.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals("banner", activity.GetCrossPromoSource());
        install("com.solrarel.other", true);
        install("com.solrarel.disabled", false);
        // A disabled package counts as not installed, the same as one never installed.
        assertFalse(activity.IsDeadAheadInstalled("com.solrarel.disabled"));
        assertFalse(activity.IsDeadAheadInstalled("com.solrarel.missing"));

        // Launching a package that is not installed starts nothing and throws nothing.
        activity.LaunchDeadAhead("com.solrarel.missing", "menu");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // For an installed package, the started intent targets that package and carries the given
        // source as its CrossPromoSource extra.
        activity.LaunchDeadAhead("com.solrarel.other", "menu");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.solrarel.other", started.getComponent().getPackageName());
        assertEquals("menu", started.getStringExtra("CrossPromoSource"));
    }

    /**
     * Registers a package whose ".Main" activity has a MAIN/LAUNCHER filter, so the package
     * manager can resolve a launch intent for it. The enabled flag is stored in its
     * ApplicationInfo.
     */
    private void install(String packageName, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = enabled;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void nativeCrashThrows() throws Exception {
        // NativeCrash must surface as an Error; an Exception would fail the assertion.
        assertThrows(Error.class, Host.launch()::NativeCrash);
    }

    @Test
    public void notificationOnLaunchReachesInit() throws Exception {
        // A launch without notification extras gives Init nothing to report.
        Host.launch();
        UnityNotifications.Instance().Init(handler);
        assertTrue(events.isEmpty());

        // The id and eventdata extras on a launch intent reach HandleLocalNotificationOnLaunch
        // once at the next Init, here id 4 with data daily, and RaiseLocalNotificationReceived is
        // not called.
        Host.launch(new Intent().putExtra("com.solrarel.deadaheadtactics.notifications.id", 4)
                .putExtra("com.solrarel.deadaheadtactics.notifications.eventdata", "daily"));
        UnityNotifications.Instance().Init(handler);
        assertEquals("[launch 4 daily]", events.toString());
    }

    @Test
    public void scheduleReplacesSameIdAndCancelRemoves() throws Exception {
        Host.launch();
        UnityNotifications.Instance().Init(handler);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Scheduling id 3 twice keeps only the second alarm. The test clock does not move between
        // the call and the check, so it triggers at exactly elapsedRealtime plus 60000 ms on
        // ELAPSED_REALTIME_WAKEUP.
        UnityNotifications.Instance().Schedule(3, "Game", "first", 1000, "a");
        UnityNotifications.Instance().Schedule(3, "Game", "second", 60000, "b");
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs());

        // Cancelling an id with no alarm changes nothing, while cancelling 3 removes its alarm.
        UnityNotifications.Instance().Cancel(9);
        assertEquals(1, alarms.getScheduledAlarms().size());
        UnityNotifications.Instance().Cancel(3);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmRaisesEventWhileStartedAndPostsNotificationWhileStopped() throws Exception {
        ActivityController<ExtendedUnityPlayerActivity> controller = Host.launch(null);
        UnityNotifications.Instance().Init(handler);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // While the activity is started, a fired alarm reaches the handler as an event and posts
        // no notification.
        fire(5, "Energy is full", "energy");
        assertEquals("[received 5 energy]", events.toString());
        assertEquals(0, shadowOf(manager).size());

        // After stop, the same path posts notification 6 instead, with the title and text it was
        // scheduled with.
        controller.pause().stop();
        fire(6, "Come back", "return");
        Notification notification = shadowOf(manager).getNotification(6);
        assertEquals("Game", shadowOf(notification).getContentTitle().toString());
        assertEquals("Come back", shadowOf(notification).getContentText().toString());
        // Its content intent carries the same id and eventdata extras that
        // notificationOnLaunchReachesInit puts on a launch intent.
        Intent launch = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(6, launch.getIntExtra("com.solrarel.deadaheadtactics.notifications.id", -1));
        assertEquals("return", launch.getStringExtra("com.solrarel.deadaheadtactics.notifications.eventdata"));
    }

    /**
     * Schedules with a 1000 ms delay, then lets Host fire the next alarm, so the receiver runs as
     * it would for a real alarm.
     */
    private void fire(int id, String text, String eventData) throws Exception {
        UnityNotifications.Instance().Schedule(id, "Game", text, 1000, eventData);
        Host.fireNextAlarm();
    }

    @Test
    public void receiverAloneInItsProcessPostsNotificationAndIgnoresInvalidExtras() throws Exception {
        // No activity is launched and Init is not called here, so the receiver works from the
        // intent alone.
        Host.newProcess();
        Intent alarm = new Intent(app, UnityNotifications.UnityNotificationsReceiver.class)
                .putExtra("com.solrarel.deadaheadtactics.notifications.id", 2)
                .putExtra("com.solrarel.deadaheadtactics.notifications.eventdata", "chest");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a text extra the receiver posts nothing.
        new UnityNotifications.UnityNotificationsReceiver().onReceive(app, alarm);
        assertEquals(0, shadowOf(manager).size());

        new UnityNotifications.UnityNotificationsReceiver().onReceive(app,
                alarm.putExtra("com.solrarel.deadaheadtactics.notifications.text", "Chest opened"));
        // With the text "Chest opened" added, it posts notification 2 under the id extra.
        assertEquals("Chest opened", shadowOf(shadowOf(manager).getNotification(2)).getContentText().toString());
    }
}
