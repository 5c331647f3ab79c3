/*
 * Tests UnityAdsListener: each test starts through Host.launch as a fresh process, and the
 * callback given to init reads getCallbackData and records event, placement and finish state as
 * one string. The pending reward placement has to outlive that reset, which clears static fields,
 * and the last test checks this across several starts.
 */
package com.solrarel.DeadAheadTactics.unityads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrarel.Host;
import com.unity3d.ads.UnityAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityAdsListenerTest {
    private final List<String> events = new ArrayList<>();

    /** Creates the listener as the scripts do, after a launch in a new process. */
    private UnityAdsListener start() throws Exception {
        Host.launch();
        UnityAdsListener listener = new UnityAdsListener();
        // The callback takes no arguments, so it reads the data back from the listener at the
        // moment it runs.
        listener.init("1234567", true, () -> {
            UnityAdsListener.CallBackData data = listener.getCallbackData();
            events.add(data.event + " " + data.placement + " " + data.finishState);
        });
        return listener;
    }

    @Test
    public void showBeforeAndAfterInitialization() throws Exception {
        UnityAdsListener listener = start();
        assertFalse(listener.isReady("video"));
        listener.show("video");
        Host.idleUntil(() -> true);
        assertTrue(listener.isReady("video"));
        listener.show("video");

        assertEquals("[AdsError Unity Ads is not initialized , AdsStart video , AdsFinish video COMPLETED]", events.toString());
    }

    @Test
    public void sdkEventsReachTheCallback() throws Exception {
        UnityAdsListener listener = start();
        listener.onUnityAdsReady("video");
        listener.onUnityAdsClick("video");
        listener.onUnityAdsPlacementStateChanged("video", UnityAds.PlacementState.WAITING, UnityAds.PlacementState.READY);

        assertEquals("[AdsReady video , AdsClick video , AdsChangedState video READY]", events.toString());
    }

    /**
     * Host.launch clears static fields, yet the clicked placement reaches the restarted listener,
     * so it is kept outside them. After one listener has reported it, the next start finds none,
     * and an ad start also clears it.
     */
    @Test
    public void clickedPlacementIsPendingOnceAcrossRestartsUntilAnAdStarts() throws Exception {
        start().onUnityAdsClick("rewarded");
        UnityAdsListener restarted = start();
        assertEquals("rewarded", restarted.getPendingRewardPlacementId());
        assertNull(start().getPendingRewardPlacementId());

        UnityAdsListener listener = start();
        listener.onUnityAdsClick("rewarded");
        listener.onUnityAdsStart("video");
        assertNull(start().getPendingRewardPlacementId());
    }
}
