/*
 * Receives Unity Ads callbacks and forwards each one as a named event to the single Runnable given
 * to init. Before running that Runnable it stores a CallBackData, and it clears the data right
 * after. The listener also remembers the placement of the last clicked ad, in memory and in
 * SharedPreferences, so the placement can be read after a restart. Starting or finishing an ad
 * clears it, and getPendingRewardPlacementId hands it out once. prefs and the callback are set
 * only in init, so init has to run before getPendingRewardPlacementId or any ad event.
 */
package com.solrarel.DeadAheadTactics.unityads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.player.UnityPlayer;

public class UnityAdsListener implements IUnityAdsListener, IUnityAdsExtendedListener {
    /**
     * Static, so dispatches from every instance are serialised and one event's data cannot be
     * replaced while its callback is still running.
     */
    private static final Object lock = new Object();
    private CallBackData callbackData;
    private Runnable callback;
    private final String logTag = "com.solrarel.daq";
    private final String prefsName = "AdsPrefs";
    private final String pendingRewardKey = "pendingRewardPlacementId";
    private SharedPreferences prefs = null;
    private String pendingRewardPlacementId = null;

    public CallBackData getCallbackData() {
        return this.callbackData;
    }

    /**
     * Read-once: returns the stored placement and then clears both the field and the saved
     * preference, so a second call returns null.
     */
    public String getPendingRewardPlacementId() {
        String pendingRewardPlacementId = this.pendingRewardPlacementId;
        this.pendingRewardPlacementId = null;
        this.prefs.edit().remove(pendingRewardKey).apply();
        return pendingRewardPlacementId;
    }

    public void init(String gameId, boolean testMode, Runnable callback) {
        this.prefs = UnityPlayer.currentActivity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Restores a click placement saved before the app last stopped.
        this.pendingRewardPlacementId = this.prefs.getString(pendingRewardKey, null);
        this.callback = callback;
        UnityAds.setDebugMode(testMode);
        UnityAds.initialize(UnityPlayer.currentActivity, gameId, this, testMode);
    }

    public boolean isReady(String placement) {
        return UnityAds.isReady(placement);
    }

    public void show(String placement) {
        UnityAds.show(UnityPlayer.currentActivity, placement);
    }

    private void dispatchEvent(String event, String placement) {
        dispatchEvent(event, placement, "");
    }

    private void dispatchEvent(String event, String placement, String finishState) {
        // callbackData is non-null only during callback.run(), so the Runnable must call
        // getCallbackData synchronously inside that run.
        synchronized (lock) {
            this.callbackData = new CallBackData(event, placement, finishState);
            this.callback.run();
            this.callbackData = null;
        }
    }

    @Override
    public void onUnityAdsReady(String placement) {
        dispatchEvent("AdsReady", placement);
        Log.d(logTag, "UnityAds ready " + placement);
    }

    @Override
    public void onUnityAdsStart(String placement) {
        // A new ad starting discards any earlier pending click.
        this.pendingRewardPlacementId = null;
        this.prefs.edit().remove(pendingRewardKey).apply();
        dispatchEvent("AdsStart", placement);
        Log.d(logTag, "UnityAds start " + placement);
    }

    @Override
    public void onUnityAdsClick(String placement) {
        this.pendingRewardPlacementId = placement;
        // apply() writes asynchronously. Keeping the placement in preferences lets init restore it
        // if the process ends before a finish event arrives.
        this.prefs.edit().putString(pendingRewardKey, placement).apply();
        dispatchEvent("AdsClick", placement);
        Log.d(logTag, "UnityAds click " + placement);
    }

    @Override
    public void onUnityAdsFinish(String placement, UnityAds.FinishState finishState) {
        this.pendingRewardPlacementId = null;
        this.prefs.edit().remove(pendingRewardKey).apply();
        dispatchEvent("AdsFinish", placement, finishState.toString());
        Log.d(logTag, "UnityAds finish " + placement);
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // The error message travels in CallBackData's placement field, with an empty finishState.
        dispatchEvent("AdsError", message);
        Log.d(logTag, "UnityAds error " + error.toString() + message);
    }

    @Override
    public void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
        // For this event the new placement state is carried in the finishState field.
        dispatchEvent("AdsChangedState", placementId, newState.toString());
        Log.d(logTag, "AdsPlacementStateChanged placement = " + placementId + " oldState = " + oldState + "; newState = " + newState);
    }

    /**
     * Inner class. finishState is an empty string for every event except finish and
     * placement-state changes.
     */
    public class CallBackData {
        public String event;
        public String finishState;
        public String placement;

        public CallBackData(String event, String placement, String finishState) {
            this.event = event;
            this.placement = placement;
            this.finishState = finishState;
        }
    }
}
