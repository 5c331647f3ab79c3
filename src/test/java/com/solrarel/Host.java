/*
 * Builds the Robolectric device that the tests and UnityScriptsExample run on. launch first resets
 * the listed classes' static fields and then builds the activity. installPlayServices and
 * installPlayStore register packages and the billing service with the shadow package manager and
 * application. fireNextAlarm hands a scheduled alarm to its manifest receiver, and idleUntil pumps
 * the main looper while background threads finish.
 */
package com.solrarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.solrarel.DeadAheadTactics.ExtendedUnityPlayerActivity;
import com.solrarel.DeadAheadTactics.UnityNotifications;
import com.solrarel.DeadAheadTactics.billing.SolrarelIAP;
import com.solrarel.androidlibs.googleplayservices.SolrarelPlayGamesService;
import com.unity3d.ads.UnityAds;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/** The host's part for the tests and the example: a new process, the device, and its looper. */
public final class Host {
    /** Launches the activity as Android does in a new process, whose singletons are not made yet. */
    public static ActivityController<ExtendedUnityPlayerActivity> launch(Intent intent) throws Exception {
        // The reset runs before the activity is built, so its creation sees no singletons left
        // from an earlier test.
        newProcess();
        // setup() runs the activity through create, start, resume and visible in one call.
        return Robolectric.buildActivity(ExtendedUnityPlayerActivity.class, intent).setup();
    }

    public static ExtendedUnityPlayerActivity launch() throws Exception {
        return launch(null).get();
    }

    /** Clears the static state that a new process starts without. */
    public static void newProcess() throws Exception {
        // Only the statics of these classes are cleared; a static field in any other class keeps
        // its value between launches.
        for (Class<?> c : new Class<?>[]{ExtendedUnityPlayerActivity.class, UnityNotifications.class, SolrarelIAP.class,
                SolrarelPlayGamesService.class, UnityAds.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Static finals are skipped. A boolean becomes false and every other field becomes
                // null, so a static of another primitive type, such as int, would make f.set throw
                // IllegalArgumentException.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
    }

    /**
     * Only a PackageInfo is installed, with no services or activities, so only a check for the
     * package's presence sees it.
     */
    public static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Puts the Play Store's billing service on the device, bound by its intent. */
    public static BillingService installPlayStore() {
        // setupService creates the BillingService and runs its onCreate; the returned instance
        // lets tests add products and owned purchases afterwards.
        BillingService store = Robolectric.setupService(BillingService.class);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = BillingService.class.getName();
        // Lets a package-manager query for the bind intent resolve to BillingService.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        // A bindService for that component then receives the BillingService's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", BillingService.class.getName()), store.onBind(bind));
        return store;
    }

    /** Fires the next alarm: Android delivers its explicit broadcast to the receiver that the manifest declares. */
    public static void fireNextAlarm() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Throws NullPointerException when no alarm is scheduled; each call takes the next alarm
        // from the alarm manager's schedule.
        Intent fired = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        // Takes the first receiver that matches; with none declared, get(0) throws
        // IndexOutOfBoundsException.
        String declared = app.getPackageManager().queryBroadcastReceivers(fired, 0).get(0).activityInfo.name;
        ((BroadcastReceiver) Class.forName(declared).getDeclaredConstructor().newInstance()).onReceive(app, fired);
    }

    /** Runs the main looper, while background threads work, until done holds or 5 s pass. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The looper is idled once before done is first checked, so posted work runs even when
        // done is already true; idleUntil(() -> true) is used this way to run the looper once.
        // After 5 s it returns without failing, and the caller's assertions report what is
        // missing.
        long end = System.currentTimeMillis() + 5000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
