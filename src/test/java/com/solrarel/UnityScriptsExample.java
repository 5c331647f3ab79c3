/*
 * Runs the whole plugin surface in one Robolectric test, in the order the scripts call it:
 * notifications, billing, Unity Ads, Play Games sign-in and achievements, then the advertising id.
 * Every callback goes through print, which counts lines, and await uses that count to let the
 * looper and background threads run until a given number of further callbacks have printed.
 * Screens that Android would show are answered through the activity's shadow, so no step needs a
 * person.
 */
package com.solrarel;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.BillingService;
import com.solrarel.DeadAheadTactics.ExtendedUnityPlayerActivity;
import com.solrarel.DeadAheadTactics.INotificationCallbackHandler;
import com.solrarel.DeadAheadTactics.UnityNotifications;
import com.solrarel.DeadAheadTactics.billing.IBillingCallbackHandler;
import com.solrarel.DeadAheadTactics.billing.SolrarelIAP;
import com.solrarel.DeadAheadTactics.billing.util.IabResult;
import com.solrarel.DeadAheadTactics.billing.util.Purchase;
import com.solrarel.DeadAheadTactics.billing.util.SkuDetails;
import com.solrarel.DeadAheadTactics.unityads.UnityAdsListener;
import com.solrarel.androidlibs.googleplayservices.AdvertisingId;
import com.solrarel.androidlibs.googleplayservices.PlayGamesCallbackHandler;
import com.solrarel.androidlibs.googleplayservices.SolrarelPlayGamesService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.security.KeyPairGenerator;
import java.util.Arrays;

/**
 * The start: Android launches the activity, then the calls that the game's C# scripts make, each
 * with a handler that prints its callbacks. Run with mvn test -Dtest=UnityScriptsExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample {
    /**
     * Shared by print and await: await measures how many callbacks have printed since it was
     * called.
     */
    private static int lines;

    private static void print(String line) {
        System.out.println(line);
        lines++;
    }

    /** Lets the looper and background work run until the next callbacks have printed. */
    private static void await(int callbacks) throws InterruptedException {
        int target = lines + callbacks;
        Host.idleUntil(() -> lines >= target);
    }

    @Test
    public void run() throws Exception {
        // Launched first, since Host.launch clears the static state that later Init calls fill.
        Activity activity = Host.launch();
        print("Launched " + activity.getClass().getSimpleName());
        // The device has Play services and the Play Store's billing service with two products.
        Host.installPlayServices();
        BillingService store = Host.installPlayStore();
        store.addProduct("gems_100", "$0.99");
        store.addProduct("no_ads", "$2.99");

        UnityNotifications.Instance().Init(new INotificationCallbackHandler() {
            public void RaiseLocalNotificationReceived(int id, String data) { print("Notification received: " + id + " " + data); }
            public void HandleLocalNotificationOnLaunch(int id, String data) { print("Opened from notification: " + id + " " + data); }
        });
        // The delay of 60000 is in milliseconds, which is the 60 s printed below; fireNextAlarm
        // then delivers the alarm at once on this thread instead of waiting.
        UnityNotifications.Instance().Schedule(1, "Dead Ahead", "Your energy is full", 60000, "energy");
        print("Scheduled notification 1 in 60 s; the alarm fires:");
        Host.fireNextAlarm();

        // The private half of this fresh pair is discarded, so no purchase in this run could
        // verify; the run shows only prices and a cancelled screen.
        String key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        SolrarelIAP.Instance().init(key, false, new IBillingCallbackHandler() {
            public void onPurchase(Purchase purchase) { print("Purchased " + purchase.getSku()); }
            public void onSkuReceived(SkuDetails result) { print("Price of " + result.getSku() + ": " + result.getPrice()); }
            public void onPurchaseFailed(IabResult result, Purchase purchase, String sku) { print("Purchase of " + sku + " failed: " + result); }
            public void onConsumeComplete(boolean result) { print("Consumed: " + result); }
        });
        SolrarelIAP.Instance().requestPrices(new String[]{"gems_100", "no_ads"});
        // Prices were asked before setup; with no owned purchases, the two callbacks awaited here
        // are the two prices.
        await(2);
        SolrarelIAP.Instance().requestPurchase("gems_100", "level 3");
        // The screen's own request code is read back and reused, so the answer reaches the pending
        // purchase.
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();
        print("The Play Store's purchase screen opens; it answers unpaid:");
        // A cancelled answer with no data; the handler prints the failure that SolrarelIAP reports
        // for it.
        shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);

        UnityAdsListener ads = new UnityAdsListener();
        ads.init("1234567", true, () -> {
            UnityAdsListener.CallBackData data = ads.getCallbackData();
            print("Ads event " + data.event + " " + data.placement + " " + data.finishState);
        });
        // Waits on readiness instead of a callback count, because the ad becomes ready only after
        // the looper runs.
        Host.idleUntil(() -> ads.isReady("video"));
        print("Ad ready: " + ads.isReady("video"));
        ads.show("video");

        SolrarelPlayGamesService games = SolrarelPlayGamesService.getInstance();
        games.init(new PlayGamesCallbackHandler() {
            public void OnConnected(String idToken) { print("Play Games connected, id token " + idToken); }
            public void OnDisconnected() { print("Play Games disconnected"); }
            public void OnAchievementsLoaded(SolrarelPlayGamesService.AchievementLoadedInfo info) {
                print("Achievements: " + Arrays.toString(info.getIds()) + " steps " + Arrays.toString(info.getStepsArray()));
            }
            public void OnResetAchievementsFinished(boolean success) { print("Achievements reset: " + success); }
        }, "web-client-id");
        // No account has been picked yet, so the silent login reports disconnected; await(1) waits
        // for that line.
        games.loginWithoutUI();
        await(1);
        games.loginWithUI();
        // The sign-in activity starts only after the looper or background work runs, so the loop
        // polls for it.
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        print("The sign-in screen opens; the player picks ann@example.com:");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        // The player is set after the result is handled; the display name printed is the picked
        // account's name up to the @, as SolrarelPlayGamesServiceTest expects.
        Host.idleUntil(() -> games.getCurrentPlayer() != null);
        print("Player: " + games.getCurrentPlayer().getDisplayName());
        games.unlockAchievement("first_blood");
        // The unlock comes before the load, so the printed achievements include first_blood.
        games.loadAchievements(false);
        await(1);

        AdvertisingId advertisingId = new AdvertisingId();
        // init must come before requestId, which throws otherwise, as the advertisingId test
        // shows.
        advertisingId.init();
        advertisingId.requestId(() -> {
            // getId can throw, so the callback prints either the id or the exception.
            try {
                print("Advertising id: " + advertisingId.getId());
            } catch (Exception e) {
                print("Advertising id: " + e);
            }
        });
        await(1);
    }
}
