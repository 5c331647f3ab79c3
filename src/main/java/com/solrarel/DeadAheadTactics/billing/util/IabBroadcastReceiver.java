/*
 * Every broadcast it gets is forwarded, without reading the intent, to the one listener fixed at
 * construction. A null listener makes it do nothing.
 */
package com.solrarel.DeadAheadTactics.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Play Store's PURCHASES_UPDATED broadcast and tells its listener, which queries the
 * inventory again.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Which broadcasts arrive depends only on the filter the receiver is registered with.
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
