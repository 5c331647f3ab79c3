/*
 * Singleton bridge between the Unity activity and Google Play Games sign-in and achievements,
 * which reports outcomes to a PlayGamesCallbackHandler. init stores that handler and the server
 * client id, and must come before any login call, since every login path reports through the
 * handler. Sign-in goes through silentSignIn, which on SIGN_IN_REQUIRED can fall back to the
 * sign-in activity, whose result returns through onActivityResult. Both success routes end in
 * gotSignedInAccount, which builds the achievements and games clients and reports the connection
 * once the current player loads. onSignInFailed resets all session state, and the achievement
 * methods do nothing while no account is signed in.
 */
package com.solrarel.androidlibs.googleplayservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

public class SolrarelPlayGamesService
{
    private static final String TAG = "SolrarelPlayGames";

    /**
     * Request codes for startActivityForResult. onActivityResult handles only RC_SIGN_IN and
     * returns false for the achievements screen.
     */
    private static final int RC_SIGN_IN = 12421;
    private static final int RC_ACHIEVEMENT_UI = 12422;

    private PlayGamesCallbackHandler mPlayGamesCallbackHandler;
    private GoogleSignInClient mClient;
    private Player mPlayer;
    private String mServerClientId;
    /**
     * Set true on a successful sign-in and false on failure. onResume retries silently only when
     * it is true.
     */
    private boolean mAllowAutoSignIn;
    private AchievementsClient mAchievementsClient;
    private GamesClient mGamesClient;
    private GoogleSignInAccount mSignedInAccount;

    private boolean mIsConnected = false;
    /**
     * True only while the sign-in activity opened by signInWithUI is pending, so onActivityResult
     * shows its error dialog only for that case.
     */
    private boolean mWaitingForActivityResult = false;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SolrarelPlayGamesService mInstance = null;

    /**
     * ids[i] and stepsArray[i] describe the same achievement. When nothing is loaded, count is 0
     * and both arrays are null.
     */
    public static class AchievementLoadedInfo {
        private int count;
        private String[] ids;
        private int[] stepsArray;

        AchievementLoadedInfo(int count, String[] ids, int[] stepsArray) {
            this.count = count;
            this.ids = ids;
            this.stepsArray = stepsArray;
        }

        public int getCount() { return this.count; }
        public String[] getIds() { return this.ids; }
        public int[] getStepsArray() { return this.stepsArray; }
    }

    private Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    private SolrarelPlayGamesService() {
    }

    public static SolrarelPlayGamesService getInstance() {
        if (mInstance == null) {
            Log.d(TAG, "Create SolrarelPlayGamesService instance");
            mInstance = new SolrarelPlayGamesService();
        }

        return mInstance;
    }

    private void gotSignedInAccount(final GoogleSignInAccount account) {
        Log.d(TAG, "SolrarelPlayGamesService gotSignedInAccount");

        mAllowAutoSignIn = true;
        // Reference comparison, so a new account object for the same user still counts as a change
        // and rebuilds the achievements client.
        boolean accountChanged = mSignedInAccount != account;
        mSignedInAccount = account;

        // Get the PlayersClient
        Task<Player> playerTask = Games.getPlayersClient(getActivity(), account).getCurrentPlayer();

        if (accountChanged) {
            // Get the AchievementsClient
            mAchievementsClient = Games.getAchievementsClient(getActivity(), account);
        }

        // The games client is created once and attached to the activity's root view for popups.
        // Only onSignInFailed resets it.
        if (mGamesClient == null) {
            mGamesClient = Games.getGamesClient(getActivity(), account);
            mGamesClient.setViewForPopups(UnityPlayer.currentActivity.getWindow().getDecorView().getRootView());
        }

        playerTask.addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(@NonNull Task<Player> task) {
                // A failed player load reports a disconnect but keeps the account and clients.
                if (!task.isSuccessful()) {
                    mPlayGamesCallbackHandler.OnDisconnected();
                } else if (mSignedInAccount == account) {
                    mPlayer = task.getResult();

                    // Passes the ID token asked for through requestIdToken with mServerClientId
                    // when silentSignIn built the client.
                    mPlayGamesCallbackHandler.OnConnected(account.getIdToken());
                }
            }
        });
    }

    private void onSignInFailed() {
        // Clearing mClient as well means logout and signInWithUI do nothing until silentSignIn
        // builds a new client.
        mAllowAutoSignIn = false;
        mClient = null;
        mPlayer = null;
        mWaitingForActivityResult = false;
        mSignedInAccount = null;
        mAchievementsClient = null;
        mGamesClient = null;

        mPlayGamesCallbackHandler.OnDisconnected();
    }

    private void signInWithUI() {
        Log.d(TAG, "signInWithUI");
        // mClient is null when no silentSignIn has run since the last reset; in that case only a
        // disconnect is reported.
        if (mClient == null) {
            mPlayGamesCallbackHandler.OnDisconnected();
        } else {
            mWaitingForActivityResult = true;
            Intent signInIntent = mClient.getSignInIntent();
            getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    /**
     * Each call builds a fresh client from the default games options plus an ID-token request. A
     * success goes to gotSignedInAccount; SIGN_IN_REQUIRED with allowUI true goes to signInWithUI;
     * every other outcome goes to onSignInFailed.
     */
    private void silentSignIn(final boolean allowUI) {
        Log.d(TAG, "SolrarelPlayGamesService silentSignIn");

        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestIdToken(mServerClientId)
                .build();

        mClient = GoogleSignIn.getClient(getActivity(), signInOptions);

        mClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    gotSignedInAccount(task.getResult());
                } else {
                    Exception e = task.getException();
                    Log.d(TAG, "Silent sign in failed: " + e);

                    if (e instanceof ApiException) {
                        ApiException ae = (ApiException)e;

                        if (ae.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_REQUIRED) {
                            if (allowUI) {
                                signInWithUI();
                            }
                            else {
                                onSignInFailed();
                            }
                        }
                        else {
                            onSignInFailed();
                        }
                    }
                    else {
                        onSignInFailed();
                    }
                }
            }
        });
    }

    /**
     * Does nothing until an account has signed in. The achievements screen returns under
     * RC_ACHIEVEMENT_UI, which onActivityResult ignores.
     */
    public void displayAchievements() {
        if (mAchievementsClient != null) {
            mAchievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    getActivity().startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                }
            });
        }
    }

    public Player getCurrentPlayer() {
        Log.d(TAG, "SolrarelPlayGamesService getCurrentPlayer");
        return mPlayer;
    }

    public void init(PlayGamesCallbackHandler callbackHandler, String webClientId) {
        Log.d(TAG, "SolrarelPlayGamesService init");

        mPlayGamesCallbackHandler = callbackHandler;
        mServerClientId = webClientId;
    }

    public void loadAchievements(boolean forceReload) {
        if (mAchievementsClient != null) {
            mAchievementsClient.load(forceReload).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                @Override
                public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                    // Each completed load reports exactly once through OnAchievementsLoaded: count
                    // 0 with null arrays on task failure, a null buffer or an empty buffer.
                    if (!task.isSuccessful()) {
                        Log.d(TAG, "loadAchievements task failed");

                        mPlayGamesCallbackHandler.OnAchievementsLoaded(new AchievementLoadedInfo(0, null, null));
                        return;
                    }

                    AchievementBuffer ab = task.getResult().get();

                    if (ab == null) {
                        Log.d(TAG, "loadAchievements null buffer");

                        mPlayGamesCallbackHandler.OnAchievementsLoaded(new AchievementLoadedInfo(0, null, null));
                        return;
                    }

                    int bsize = ab.getCount();

                    if (bsize == 0) {
                        Log.d(TAG, "loadAchievements empty buffer");

                        // A non-null buffer is released on both of its exit paths, here and after
                        // the loop.
                        ab.release();
                        mPlayGamesCallbackHandler.OnAchievementsLoaded(new AchievementLoadedInfo(0, null, null));
                        return;
                    }

                    Log.d(TAG, "loadAchievements buffer size: " + bsize);

                    String[] ids = new String[bsize];
                    int[] stepsArray = new int[bsize];

                    for (int i = 0; i < bsize; ++i) {
                        Achievement achievement = ab.get(i);

                        ids[i] = achievement.getAchievementId();

                        // Steps encoding: an incremental achievement reports its current steps,
                        // such as 3 for 3 of 10; a standard one reports 1 if unlocked and 0
                        // otherwise.
                        if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                            stepsArray[i] = achievement.getCurrentSteps();
                        }
                        else if (achievement.getState() == Achievement.STATE_UNLOCKED) {
                            stepsArray[i] = 1;
                        }
                        else {
                            stepsArray[i] = 0;
                        }
                    }

                    ab.release();
                    mPlayGamesCallbackHandler.OnAchievementsLoaded(new AchievementLoadedInfo(bsize, ids, stepsArray));
                }
            });
        }
    }

    public void loginWithUI() {
        Log.d(TAG, "SolrarelPlayGamesService loginWithUI");

        int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        // When services are unavailable the handler gets OnDisconnected, and execution still
        // continues to the availability request below.
        if (rc != ConnectionResult.SUCCESS) {
            Log.d(TAG, "GoogleApiAvailability, code " + rc);
            mPlayGamesCallbackHandler.OnDisconnected();
        }

        // Runs on the UI thread because makeGooglePlayServicesAvailable may show a dialog. Only a
        // successful task moves on to silentSignIn with the sign-in screen allowed; a failed task
        // sends no further callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(getActivity())
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Log.d(TAG, "GoogleApiAvailability task completed, success: " + task.isSuccessful());

                                if (task.isSuccessful()) {
                                    silentSignIn(true);
                                }
                            }
                        });
            }
        });
    }

    public void loginWithoutUI() {
        Log.d(TAG, "SolrarelPlayGamesService loginWithoutUI");

        int rc = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        // The no-UI path stops with OnDisconnected when Play services are unavailable, and never
        // opens any screen.
        if (rc != ConnectionResult.SUCCESS) {
            Log.d(TAG, "GoogleApiAvailability, code " + rc);
            mPlayGamesCallbackHandler.OnDisconnected();
        }
        else {
            silentSignIn(false);
        }
    }

    public void logout() {
        Log.d(TAG, "SolrarelPlayGamesService logout");

        // Sign-out completes asynchronously, but local state is reset at once through
        // onSignInFailed, which also reports OnDisconnected. Without a client, nothing happens and
        // no callback is sent.
        if (mClient != null) {
            mClient.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    Log.d(TAG, "Sign out task completed");
                }
            });

            onSignInFailed();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for any RC_SIGN_IN result to mark it as handled, and false for every other
        // request code.
        if (requestCode == RC_SIGN_IN) {
            Log.d(TAG, "SolrarelPlayGamesService onActivityResult");

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            if (result.isSuccess()) {
                gotSignedInAccount(result.getSignInAccount());
            } else if (mWaitingForActivityResult) {
                mWaitingForActivityResult = false;

                String message = result.getStatus().getStatusMessage();
                if (message == null || message.isEmpty()) {
                    // Falls back to the signin_other_error string resource when the status carries
                    // no message.
                    message = getActivity().getString(R.string.signin_other_error);
                }
                new AlertDialog.Builder(getActivity()).setMessage(message)
                        .setNeutralButton(android.R.string.ok, null).show();
                onSignInFailed();
            }
            return true;
        }

        return false;
    }

    public void onResume() {
        Log.d(TAG, "SolrarelPlayGamesService onResume");

        // Restores the session silently only after an earlier successful sign-in.
        if (mAllowAutoSignIn) {
            silentSignIn(false);
        }
    }

    public void refreshToken() {
        Log.d(TAG, "SolrarelPlayGamesService refreshToken");

        // Re-runs the silent sign-in to get a fresh token, which arrives through OnConnected, or
        // OnDisconnected on failure.
        silentSignIn(false);
    }

    public void resetAchievements() {
        Log.w(TAG, "resetAchievements not implemented");

        // Always reports false to the handler and changes nothing.
        mPlayGamesCallbackHandler.OnResetAchievementsFinished(false);
    }

    public void setAchievementSteps(String achievementId, int steps) {
        if (mAchievementsClient != null) {
            // The result of the call is not observed, so success or failure never reaches the
            // handler.
            mAchievementsClient.setSteps(achievementId, steps);
        }
    }

    public void unlockAchievement(String achievementId) {
        if (mAchievementsClient != null) {
            mAchievementsClient.unlock(achievementId);
        }
    }
}
