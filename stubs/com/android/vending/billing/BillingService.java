/*
 * Keeps products and owned purchases in maps that keep insertion order and answers every binder
 * call from them, so results come back in the order the tests added them.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service (a billing service: not rebuilt). It answers
 * unpaid: it knows only the products and the owned purchases that its caller gives it, and its
 * purchase screen completes nothing by itself.
 */
public class BillingService extends Service {
    private final Map<String, String> products = new LinkedHashMap<>();
    /** Owned purchases by purchase token: sku, purchase data and signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public void addProduct(String sku, String price) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).toString());
    }

    public void addOwnedPurchase(String purchaseData, String signature) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        owned.put(o.getString("purchaseToken"), new String[]{o.getString("productId"), purchaseData, signature});
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // This stub answers 0 only for API version 3 with type "inapp"; the Play Store's
            // service also supports subscriptions ("subs") and later API versions.
            return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (products.containsKey(sku)) {
                    details.add(products.get(sku));
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            for (String[] purchase : owned.values()) {
                if (purchase[0].equals(sku)) {
                    result.putInt("RESPONSE_CODE", 7);
                    return result;
                }
            }
            if (!products.containsKey(sku)) {
                result.putInt("RESPONSE_CODE", 4);
                return result;
            }
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // This stub ignores type and continuationToken and returns every owned purchase at
            // once, with no INAPP_PURCHASE_ITEM_LIST; the Play Store's service also returns that
            // list and pages long results through INAPP_CONTINUATION_TOKEN.
            ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
            for (String[] purchase : owned.values()) {
                data.add(purchase[1]);
                signatures.add(purchase[2]);
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return owned.remove(purchaseToken) != null ? 0 : 8;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
