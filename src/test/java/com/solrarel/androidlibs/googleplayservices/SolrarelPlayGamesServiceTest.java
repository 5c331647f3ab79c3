/*
 * Tests SolrarelPlayGamesService through its singleton and through AdvertisingId. Every callback
 * is recorded in events, and every id token in tokens, so a test can check which connection gave
 * which token. launch runs Host.launch, which clears the service's static state, and then calls
 * init again, so init follows every launch. Sign-in screens are answered through loginOnScreen.
 * Google Play services are present only where a test calls Host.installPlayServices, and a
 * remembered account survives a new launch.
 */
package com.solrarel.androidlibs.googleplayservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.solrarel.DeadAheadTactics.ExtendedUnityPlayerActivity;
import com.solrarel.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SolrarelPlayGamesServiceTest {
    private final List<String> events = new ArrayList<>();
    /**
     * One token per connected callback, in order; it is never cleared, so a test's second
     * connection is tokens.get(1) even after events.clear().
     */
    private final List<String> tokens = new ArrayList<>();
    private final PlayGamesCallbackHandler handler = new PlayGamesCallbackHandler() {
        public void OnConnected(String idToken) { events.add("connected"); tokens.add(idToken); }
        public void OnDisconnected() { events.add("disconnected"); }
        public void OnAchievementsLoaded(SolrarelPlayGamesService.AchievementLoadedInfo info) {
            events.add("loaded " + info.getCount() + " " + Arrays.toString(info.getIds()) + " " + Arrays.toString(info.getStepsArray()));
        }
        public void OnResetAchievementsFinished(boolean success) { events.add("reset " + success); }
    };

    private SolrarelPlayGamesService service() {
        return SolrarelPlayGamesService.getInstance();
    }

    private ExtendedUnityPlayerActivity launch() throws Exception {
        ExtendedUnityPlayerActivity activity = Host.launch();
        // Activities started while launching are dropped, so the next one peeked is the sign-in
        // screen or the achievements screen.
        shadowOf(activity).clearNextStartedActivities();
        service().init(handler, "web-client");
        return activity;
    }

    /** The player picks an account, or cancels, on the sign-in screen that loginWithUI starts. */
    private void loginOnScreen(Activity activity, Intent answer) throws Exception {
        service().loginWithUI();
        // loginWithUI starts the screen only after the looper or a background thread runs, so this
        // polls for it.
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", screen.intent.getAction());
        // A null answer is sent as RESULT_CANCELED with no data; any other answer is sent as
        // RESULT_OK, even one that carries only an error message.
        shadowOf(activity).receiveResult(screen.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        // This returns as soon as events is non-empty; on a repeat call, with events already
        // filled, it idles only once, so the result must be handled within that pass.
        Host.idleUntil(() -> !events.isEmpty());
    }

    private static Intent account(String name) {
        return new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
    }

    @Test
    public void loginWithoutUI() throws Exception {
        launch();
        // The first silent login runs without Play services installed, and the second runs with
        // them but with no account picked; each is expected to report disconnected.
        service().loginWithoutUI();
        Host.installPlayServices();
        service().loginWithoutUI();
        Host.idleUntil(() -> events.size() == 2);
        assertEquals("[disconnected, disconnected]", events.toString());

        // The account picked here on a fresh launch is still known after the following launch, so
        // the silent login connects without a screen. Its token is tokens.get(1), because the
        // screen login gave tokens.get(0).
        loginOnScreen(launch(), account("ann@example.com"));
        launch();
        events.clear();
        service().loginWithoutUI();
        Host.idleUntil(() -> !events.isEmpty());
        assertEquals("[connected]", events.toString());
        assertNotNull(tokens.get(1));
        // The display name is expected to be the account name up to the @.
        assertEquals("ann", service().getCurrentPlayer().getDisplayName());

        events.clear();
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, even a remembered account gives disconnected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service().loginWithoutUI();
        Host.idleUntil(() -> !events.isEmpty());
        assertEquals("[disconnected]", events.toString());
    }

    @Test
    public void loginWithUIShowsScreenAndReportsCancel() throws Exception {
        Host.installPlayServices();
        Activity activity = launch();
        loginOnScreen(activity, account("ann@example.com"));
        assertEquals("[connected]", events.toString());
        assertNotNull(tokens.get(0));

        // Three disconnected events follow: one from logout, one from the cancelled screen and one
        // from the error answer. Both failures also show an alert dialog: the generic
        // signin_other_error text for a cancel, and the returned message when the answer carries
        // KEY_ERROR_MESSAGE.
        service().logout();
        loginOnScreen(activity, null);
        assertEquals(activity.getString(R.string.signin_other_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        loginOnScreen(activity, new Intent().putExtra(AccountManager.KEY_ERROR_MESSAGE, "No network"));
        assertEquals("No network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("[connected, disconnected, disconnected, disconnected]", events.toString());
    }

    @Test
    public void logoutNeedsTheScreenAgain() throws Exception {
        Host.installPlayServices();
        loginOnScreen(launch(), account("ann@example.com"));
        // After logout the account is forgotten, so the silent login reports disconnected; this
        // gives two more events after connected.
        service().logout();
        service().loginWithoutUI();
        Host.idleUntil(() -> events.size() == 3);
        assertEquals("[connected, disconnected, disconnected]", events.toString());
    }

    @Test
    public void resumeAndRefreshSignInSilentlyAgain() throws Exception {
        Host.installPlayServices();
        // The controller is kept so the test can pause and resume the same activity; launch()
        // would hand back only the activity.
        ActivityController<ExtendedUnityPlayerActivity> controller = Host.launch(null);
        service().init(handler, "web-client");
        loginOnScreen(controller.get(), account("ann@example.com"));
        // Resuming signs in silently again and gives the second connected; refreshToken gives the
        // third.
        controller.pause().resume();
        Host.idleUntil(() -> events.size() == 2);
        service().refreshToken();
        Host.idleUntil(() -> events.size() == 3);
        assertEquals("[connected, connected, connected]", events.toString());
    }

    @Test
    public void achievements() throws Exception {
        Host.installPlayServices();
        Activity activity = launch();
        // Before any sign-in, unlock, load and display are expected to produce no event, and reset
        // reports false.
        service().unlockAchievement("first_win");
        service().loadAchievements(false);
        service().displayAchievements();
        service().resetAchievements();
        Host.idleUntil(() -> true);
        assertEquals("[reset false]", events.toString());

        loginOnScreen(activity, account("ann@example.com"));
        events.clear();
        // With nothing unlocked, the load reports a count of 0 and null arrays, which
        // Arrays.toString prints as "null".
        service().loadAchievements(true);
        Host.idleUntil(() -> !events.isEmpty());
        service().setAchievementSteps("zombies", 3);
        service().unlockAchievement("first_win");
        // "zombies" with 3 steps and an unlocked "first_win" are expected to load as ids
        // [first_win, zombies] with steps [1, 3]; the unlocked achievement reports 1 step.
        service().loadAchievements(true);
        Host.idleUntil(() -> events.size() == 2);
        assertEquals("[loaded 0 null null, loaded 2 [first_win, zombies] [1, 3]]", events.toString());

        service().displayAchievements();
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The achievements screen is expected to use request code 12422.
        assertEquals(12422, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void advertisingId() throws Exception {
        launch();
        AdvertisingId adId = new AdvertisingId();
        // requestId before init throws, and so does getId before any request has finished.
        assertThrows(Exception.class, () -> adId.requestId(() -> events.add("early")));
        adId.init();
        assertThrows(Exception.class, adId::getId);

        adId.requestId(() -> events.add("id"));
        Host.idleUntil(() -> !events.isEmpty());
        // Once an id is known, a second requestId calls back at once: events is checked without
        // idling the looper.
        adId.requestId(() -> events.add("again"));
        assertEquals("[id, again]", events.toString());
        assertNotNull(adId.getId());

        AdvertisingId other = new AdvertisingId();
        other.init();
        other.requestId(() -> events.add("other"));
        Host.idleUntil(() -> events.size() == 3);
        // A second instance gets the same id as the first.
        assertEquals(adId.getId(), other.getId());
    }
}
