package com.solrarel.DeadAheadTactics.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.solrarel.DeadAheadTactics.billing.util.IabBroadcastReceiver;
import com.solrarel.DeadAheadTactics.billing.util.IabException;
import com.solrarel.DeadAheadTactics.billing.util.IabHelper;
import com.solrarel.DeadAheadTactics.billing.util.IabResult;
import com.solrarel.DeadAheadTactics.billing.util.Inventory;
import com.solrarel.DeadAheadTactics.billing.util.Purchase;
import com.solrarel.DeadAheadTactics.billing.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Singleton around IabHelper. billingLock guards setup and price requests. inventoryLock guards
 * inventory results, consumption and purchase results.
 */
public class SolrarelIAP implements IabBroadcastReceiver.IabBroadcastListener {
    private final String logTag = "solrarel IAP";

    private static final Object billingLock = new Object();
    private static final Object inventoryLock = new Object();
    private static SolrarelIAP instance = null;

    private IabHelper helper;
    private IabBroadcastReceiver broadcastReceiver;
    private IBillingCallbackHandler callbackHandler;
    /**
     * Set when prices are requested before setup succeeds. Setup then runs the deferred query.
     */
    private boolean pendingPriceRequest;

    private List<String> skus = null;
    private boolean ready = false;
    /**
     * Set after a consume, so the next finished inventory query is discarded and a new one is
     * issued.
     */
    private boolean requeryPending = false;
    /**
     * SKUs already delivered. Several inventory queries and the purchase flow can all report the
     * same purchase.
     */
    private HashSet<String> ownedSkus = new HashSet<String>();

    private SolrarelIAP() {
    }

    public static SolrarelIAP Instance() {
        if (instance == null) {
            instance = new SolrarelIAP();
        }
        return instance;
    }

    private void deliverPurchase(final Purchase purchase) {
        Log.d(logTag, "invokePurchaseCallback");
        // add returns false for a SKU already present, so each SKU reaches onPurchase once until
        // it is consumed.
        if (ownedSkus.add(purchase.getSku())) {
            callbackHandler.onPurchase(purchase);
        }
    }

    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            synchronized (inventoryLock) {
                // The result of the discarded query is not inspected.
                if (requeryPending) {
                    requeryPending = false;
                    SolrarelIAP.this.queryInventory();
                } else {
                    Log.d(logTag, "Query inventory finished.");
                    // helper is null after destroy.
                    if (helper == null)
                        return;

                    // Is it a failure?
                    if (result.isFailure()) {
                        Log.e(logTag, "Failed to query inventory: " + result);
                        return;
                    } else {
                        Log.d(logTag, "Query inventory was successful.");
                    }

                    List<Purchase> purchases = inv.getAllPurchases();
                    Log.d(logTag, "Purchases count:" + purchases.size());
                    for (Purchase purchase : purchases) {
                        deliverPurchase(purchase);
                    }

                    List<SkuDetails> skuDetails = inv.getAllSkuDetails();
                    Log.d(logTag, "Sku count:" + skuDetails.size());
                    if (!skuDetails.isEmpty()) {
                        for (SkuDetails details : skuDetails) {
                            callbackHandler.onSkuReceived(details);
                        }
                    }
                }
            }
        }
    };

    private boolean queryInventory() {
        try {
            // true also requests SKU details for skus. skus stays null until requestPrices runs.
            helper.queryInventoryAsync(true, skus, null, inventoryListener);
            return true;
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(logTag, "Error querying inventory. Another async operation in progress.");
        }
        return false;
    }

    /**
     * Looks the purchase up with a synchronous inventory query on a thread of its own, so the
     * caller is not blocked. If the SKU has no purchase, no callback is made.
     */
    public void consume(final String sku) {
        if (!ready) {
            callbackHandler.onConsumeComplete(false);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (inventoryLock) {
                    try {
                        IabHelper h = helper;
                        if (h != null) {
                            Inventory inv = h.queryInventory();
                            final Purchase p = inv.getPurchase(sku);
                            if (p != null) {
                                try {
                                    h.consume(p);
                                } catch (IabException e) {
                                    Log.e(logTag, e.toString());
                                    callbackHandler.onConsumeComplete(false);
                                    return;
                                }

                                // Lets the SKU be bought and delivered again.
                                ownedSkus.remove(p.getSku());
                                callbackHandler.onConsumeComplete(true);
                                requeryPending = true;
                            }
                        }
                    } catch (IabException e) {
                        Log.e(logTag, e.toString());
                        callbackHandler.onConsumeComplete(false);
                    }
                }
            }
        }).start();
    }

    public boolean isPurchasesAvailable() {
        return helper != null && ready;
    }

    public void init(String key, boolean debug, IBillingCallbackHandler handler) {
        callbackHandler = handler;
        pendingPriceRequest = false;

        final Activity activity = UnityPlayer.currentActivity;

        // Once setup has succeeded, later calls until destroy only replace the handler and clear
        // any pending price request.
        if (!ready) {
            Log.d(logTag, "Creating IAB helper.");
            helper = new IabHelper(activity, key);
            if (debug) {
                helper.enableDebugLogging(true);
            }

            Log.d(logTag, "Starting setup.");
            helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    synchronized (billingLock) {
                        Log.d(logTag, "Setup finished.");

                        // ready stays false, so purchases fail immediately and price requests stay
                        // pending.
                        if (!result.isSuccess()) {
                            Log.e(logTag, "Problem setting up in-app billing: " + result);
                        } else {
                            // Have we been disposed of in the meantime? If so, quit.
                            if (helper != null) {
                                // Register for broadcast messages about updated purchases
                                // once the helper is set up.
                                broadcastReceiver = new IabBroadcastReceiver(SolrarelIAP.this);
                                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                                // Registered on this activity. destroy unregisters through
                                // UnityPlayer.currentActivity, which must still be the same
                                // activity.
                                activity.registerReceiver(broadcastReceiver, broadcastFilter);

                                Log.d(logTag, "Setup successful. Querying inventory.");
                                // Set under billingLock, like the check in requestPrices. A
                                // request either sees ready or leaves pendingPriceRequest for this
                                // block.
                                ready = true;
                                if (pendingPriceRequest) {
                                    pendingPriceRequest = false;
                                    queryInventory();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * We're being asked to pass along the activity result to the helper
     * for handling.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        IabHelper h = helper;
        // false lets the activity pass the result on to Play Games and then to super.
        if (h == null || !h.handleActivityResult(requestCode, resultCode, data)) {
            return false;
        }

        Log.d(logTag, "onActivityResult handled by IABUtil.");
        return true;
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(logTag, "Received broadcast notification. Querying inventory.");
        try {
            helper.queryInventoryAsync(inventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(logTag, "Error querying inventory. Another async operation in progress.");
        }
    }

    public boolean requestPrices(String[] products) {
        synchronized (billingLock) {
            // Replaces any earlier list. A deferred query uses the latest one.
            skus = Arrays.asList(products);

            boolean result = true;
            if (helper == null || !ready) {
                // Returns true although no query has run yet.
                pendingPriceRequest = true;
            } else {
                result = queryInventory();
            }
            return result;
        }
    }

    public void requestPurchase(final String sku, String extraData) {
        final Activity activity = UnityPlayer.currentActivity;

        if (helper == null || !ready) {
            IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
            callbackHandler.onPurchaseFailed(result, null, sku);
            return;
        }

        IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                synchronized (inventoryLock) {
                    Log.d(logTag, "Purchase finished: " + result + ", purchase: " + purchase);

                    // if we were disposed of in the meantime, quit.
                    if (helper == null)
                        return;

                    if (result.isFailure()) {
                        callbackHandler.onPurchaseFailed(result, purchase, sku);
                        return;
                    }

                    deliverPurchase(purchase);
                }
            }
        };

        synchronized (billingLock) {
            try {
                // ownedSkus only knows SKUs delivered earlier, so an owned but undelivered SKU
                // still starts the flow.
                if (!ownedSkus.contains(sku))
                    helper.launchPurchaseFlow(activity, sku, 13231, purchaseFinishedListener, extraData);
                else {
                    // Code 7 is Play Billing's ITEM_ALREADY_OWNED response.
                    IabResult result = new IabResult(7, "Product item has already owned");
                    callbackHandler.onPurchaseFailed(result, null, sku);
                }
            } catch (IabHelper.IabAsyncInProgressException e) {
                // While another async operation runs, the request fails with code 6, Play
                // Billing's ERROR response.
                Log.d(logTag, e.toString());
                callbackHandler.onPurchaseFailed(new IabResult(6, e.getMessage()), null, sku);
            }
        }
    }

    public void destroy() {
        if (broadcastReceiver != null) {
            UnityPlayer.currentActivity.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        if (helper != null) {
            helper.disposeWhenFinished();
            // Setup and purchase listeners check for null helper and return.
            helper = null;
        }
        // A later init sets billing up again.
        ready = false;
    }
}
