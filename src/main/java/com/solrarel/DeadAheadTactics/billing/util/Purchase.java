/*
 * The constructor throws JSONException on malformed JSON or a missing productId. A missing
 * purchaseToken gives an empty token, and IabHelper's consume sends the token back.
 */
package com.solrarel.DeadAheadTactics.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase, parsed from the purchase JSON that the Play Store signed. */
public class Purchase {
    private final String sku;
    private final String token;
    /**
     * Kept whole only for toString.
     */
    private final String originalJson;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.getString("productId");
        token = o.optString("purchaseToken");
        originalJson = jsonPurchaseInfo;
    }

    public String getSku() { return sku; }
    public String getToken() { return token; }

    @Override
    public String toString() { return "PurchaseInfo:" + originalJson; }
}
