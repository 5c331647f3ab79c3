/*
 * Calls must come in order: startSetup binds to the billing service and checks v3 support, and
 * only after that may launchPurchaseFlow, the queries and consume run, which otherwise throw
 * IllegalStateException. A purchase spans two calls: launchPurchaseFlow stores the request code
 * and listener, and the caller passes the activity result to handleActivityResult, which clears
 * them and checks the result. The asyncInProgress flag is set by flagStartAsync and cleared by
 * flagEndAsync around purchase flows and async queries, and a second such operation throws
 * IabAsyncInProgressException. IabResult codes are the store's from 0 up and the helper's own from
 * -1001 down.
 */
package com.solrarel.DeadAheadTactics.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service, version 3, over its bound-service interface.
 * Every purchase, from the purchase screen or from the inventory, is verified against the app's
 * base64 X.509 public key; one that fails is never delivered. Only one async operation (an
 * inventory query or a purchase screen) runs at a time.
 */
public class IabHelper {
    /**
     * These are the store's response codes; any other code from the store is passed through
     * unchanged in IabResult.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes, described by getResponseDesc from -1000 down.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Sent with every remote call, and setup checks that the store supports this version.
     */
    private static final int API_VERSION = 3;
    /**
     * The only item type queried or bought; subscriptions are never requested.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The bundle key that holds the store's response code, read by getResponseCodeFromBundle.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String TAG = "IabHelper";

    private final Context context;
    private final String signatureBase64;
    /**
     * Async inventory results are posted through this handler, so listeners run on the main thread
     * and not on the worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    /**
     * Set only after the service connected and reported v3 support; checkSetupDone gates every
     * operation on it.
     */
    private boolean setupDone = false;
    /**
     * Once true, a late service connection and a pending async result are both ignored.
     */
    private boolean disposed = false;
    /**
     * Set when disposal is requested during an operation; flagEndAsync then disposes.
     */
    private boolean disposeAfterAsync = false;
    /**
     * Read and written only in synchronized methods, so the check and set in flagStartAsync happen
     * as one step across the caller's and the worker's threads.
     */
    private boolean asyncInProgress = false;
    /**
     * Names the running operation only for the in-progress exception message.
     */
    private String asyncOperation = "";
    /**
     * Null until connected, and null again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConn;
    /**
     * Together with purchaseListener, this marks the one pending purchase flow that
     * handleActivityResult accepts.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * A checked exception, so callers must handle the case of another async operation still
     * running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any activity, so binding and unbinding do not keep the
        // caller's activity alive.
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * Binds to the Play Store's billing service. Without one on the device, setup fails at once
     * with BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Android rejects implicit intents for bindService, so the intent must name the package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // With no matching service nothing is bound, serviceConn stays null, and the listener is
        // called synchronously before startSetup returns.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the listener never hears
                // of it.
                if (disposed) return;
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Any code other than OK, including the mapped remote exception, ends setup
                    // with setupDone still false.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                    return;
                }
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is cleared; the system may later reconnect and call
                // onServiceConnected again.
                service = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if needed, and the listener is called later on the
        // main thread from onServiceConnected.
        context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
    }

    /** Disposes of the helper now, or when the running async operation ends. */
    public synchronized void disposeWhenFinished() {
        // This method is synchronized like flagStartAsync and flagEndAsync, so an operation cannot
        // end between this check and the deferred flag being set.
        if (asyncInProgress) {
            disposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * serviceConn is nulled after the unbind, so a second call does not unbind again. Clearing
     * purchaseListener makes a later handleActivityResult return false.
     */
    private void dispose() {
        setupDone = false;
        disposed = true;
        if (serviceConn != null) {
            context.unbindService(serviceConn);
        }
        serviceConn = null;
        service = null;
        purchaseListener = null;
    }

    /** Starts the Play Store's purchase screen; its result comes back through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Before setup this throws IllegalStateException, and while another operation runs it
        // throws IabAsyncInProgressException; in both cases the listener is not called.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The request code and listener are stored before the screen starts, so the result
                // can be matched when it comes back through the activity.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                this.requestCode = requestCode;
                purchaseListener = listener;
                // The flow stays in progress after this return, and only handleActivityResult ends
                // it.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Any failure undoes the flow and calls the listener synchronously. For example, a store
        // code 7 gives IabResult 7 "Unable to buy item" with a null purchase.
        purchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's result: true when it is the result of the running purchase flow,
     * whose listener then gets the verified purchase or the failure.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A false return leaves the result to the caller. This happens for another request code,
        // or when no flow is pending, such as after dispose or on a second delivery of the same
        // result.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The flow is ended before the listener runs, so the listener may start another purchase
        // or query.
        purchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Cancel is checked first, so a cancelled screen is reported as such even when it carries
        // no data.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            int responseCode = getResponseCodeFromBundle(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // The checks run in order: store code, missing fields, signature, then JSON. A
            // purchase is therefore parsed only after its signature verified.
            if (responseCode != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public Inventory queryInventory() throws IabException {
        return queryInventory(false, null);
    }

    /** Owned, verified purchases, and with querySkuDetails the details of moreSkus that the store knows. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // The remote calls run on the calling thread. Owned items are always fetched, but prices
        // only when querySkuDetails is true and moreSkus is non-empty.
        checkSetupDone("queryInventory");
        try {
            Inventory inv = new Inventory();
            int response = queryPurchases(inv);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                response = querySkuDetails(inv, moreSkus);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                }
            }
            return inv;
        } catch (RemoteException e) {
            // Remote and JSON failures become IabException with the helper's codes -1001 and
            // -1002.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Runs queryInventory off the main thread and answers on it. Subscriptions are not queried, so
     * moreSubsSkus is not read.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Both checks run on the caller's thread and throw before any thread starts.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = null;
                try {
                    // This calls the public synchronous query, so its setup check runs again on
                    // the worker.
                    inv = queryInventory(querySkuDetails, moreItemSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // The flag is cleared on the worker before posting, so the listener may start
                // another operation at once. If disposeWhenFinished was called meanwhile, this
                // call disposes, and the posted callback then sees disposed and skips the
                // listener.
                flagEndAsync();
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!disposed && listener != null) {
                            listener.onQueryInventoryFinished(finalResult, finalInv);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Consumption runs on the calling thread and does not use the async flag. A non-OK store code,
     * such as 8 for an item not owned, becomes an IabException with that code.
     */
    public void consume(Purchase itemInfo) throws IabException {
        checkSetupDone("consume");
        int response;
        try {
            // The token comes from Purchase and is empty when the purchase JSON had none.
            response = service.consumePurchase(API_VERSION, context.getPackageName(), itemInfo.getToken());
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + itemInfo, e);
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
        }
        logDebug("Successfully consumed sku: " + itemInfo.getSku());
    }

    /** Describes the store's codes 0 to 8 and the helper's own codes from -1000 down. */
    public static String getResponseDesc(int code) {
        // Both tables are indexed by position: iabMsgs[code] for 0 to 8, and helperMsgs[-1000 -
        // code] for the helper's codes.
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Service Unavailable/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response").split("/");
        if (code <= -1000) {
            // For example, -1003 gives index 3, "-1003:Purchase signature verification failed",
            // and -1000 gives index 0, "0:OK". -1010 is past the 7 entries and gives
            // "-1010:Unknown IAB Helper Error".
            int index = -1000 - code;
            return index < helperMsgs.length ? helperMsgs[index] : code + ":Unknown IAB Helper Error";
        }
        // Codes -999 to -1 and codes above 8 fall through, so 9 gives "9:Unknown".
        return code >= 0 && code < iabMsgs.length ? iabMsgs[code] : code + ":Unknown";
    }

    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // Pages are fetched until no continuation token is returned, and a null token asks for the
        // first page.
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCodeFromBundle(owned);
            // A failed page ends the query; queryInventory then throws and the partly filled
            // inventory is discarded.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (data == null || signatures == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                // A purchase that fails verification is logged and skipped, and the query still
                // succeeds without it.
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    inv.addPurchase(new Purchase(data.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + data.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Bundle stores only an ArrayList, so the list is copied into one.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
        // With no list, the store's code is returned if it is an error. An OK answer without a
        // list is unusable and gives -1002.
        if (list == null) {
            int response = getResponseCodeFromBundle(details);
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        for (String json : list) {
            inv.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** A missing code means OK. */
    private static int getResponseCodeFromBundle(Bundle b) {
        // A null bundle also counts as OK, and both Integer and Long values are read through
        // Number.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    /** A SHA1withRSA signature of the purchase JSON, checked against the app's public key. */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and parsed on every call. Bad base64 throws
            // IllegalArgumentException, which is caught below along with the security errors.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(keySpec));
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | RuntimeException e) {
            // Every failure counts as unverified, so callers only ever see false and never an
            // exception.
            Log.e(TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            // The exception is unchecked and signals a call before startSetup succeeded or after
            // dispose.
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * The check and the set happen under one lock, so two threads cannot both start an operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
        // Disposal deferred by disposeWhenFinished happens here, on whichever thread ends the
        // operation.
        if (disposeAfterAsync) {
            dispose();
        }
    }

    /**
     * Logs only after enableDebugLogging(true).
     */
    private void logDebug(String msg) {
        if (debugLog) Log.d(TAG, msg);
    }
}
