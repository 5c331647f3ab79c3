/*
 * Fetches the device advertising ID once, on a background AsyncTask, and hands it back through a
 * callback. init starts the fetch, and requestId registers a Runnable that runs at once if the
 * fetch is already done, or otherwise after the result is stored. After that, getId returns the
 * value. The result is applied by posting to a Handler created in init, so the id, the finished
 * flag and the callback all take effect on the thread that called init, which needs a Looper for
 * new Handler().
 */
package com.solrarel.androidlibs.googleplayservices;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

public class AdvertisingId
{
    private boolean requestedId = false;
    private boolean requestFinished = false;
    private String id = null;
    private Handler handler = null;
    private Runnable callbackRunnable = null;

    private static class GetIdTask extends AsyncTask<Void, Void, String>
    {
        private AdvertisingId parent;

        GetIdTask(AdvertisingId parent) {
            this.parent = parent;
        }

        @Override
        protected String doInBackground(Void... params) {
            Activity activity = UnityPlayer.currentActivity;
            AdvertisingIdClient.Info info;

            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                if (info == null) {
                    return null;
                }
            } catch (Exception e) {
                return null;
            }

            return info.getId();
        }

        @Override
        protected void onPostExecute(final String adId) {
            // Posting through the handler sets the id and the flag and notifies the listener
            // together on init's thread rather than straight from the task.
            parent.handler.post(new Runnable() {
                @Override
                public void run() {
                    parent.id = adId;
                    parent.requestFinished = true;
                    parent.notifyListener();
                }
            });
        }
    }

    private void notifyListener() {
        // Only the Runnable registered last before completion runs, because requestId overwrites
        // the field. It is cleared afterwards so it fires only once.
        if (this.callbackRunnable != null) {
            this.callbackRunnable.run();
            this.callbackRunnable = null;
        }
    }

    /**
     * Throws until the fetch has completed; after completion it may still return null if the
     * lookup failed.
     */
    public String getId() throws Exception {
        if (!this.requestFinished) {
            throw new Exception("call requestId");
        }

        return this.id;
    }

    public void init() {
        // Repeated calls do nothing, so only one fetch ever starts per instance.
        if (this.requestedId) {
            return;
        }

        this.handler = new Handler();
        this.requestedId = true;
        new GetIdTask(this).execute();
    }

    public void requestId(Runnable callbackRunnable) throws Exception {
        if (!this.requestedId) {
            throw new Exception("call init");
        }

        if (this.requestFinished) {
            callbackRunnable.run();
        }
        else {
            this.callbackRunnable = callbackRunnable;
        }
    }
}
