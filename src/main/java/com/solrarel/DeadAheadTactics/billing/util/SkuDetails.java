/*
 * Parsed once at construction: a missing productId throws JSONException, a missing price becomes
 * empty, and the raw JSON is kept for toString. IabHelper builds one per entry of the store's
 * details list.
 */
package com.solrarel.DeadAheadTactics.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product as the Play Store lists it: its SKU and its price. */
public class SkuDetails {
    private final String sku;
    private final String price;
    private final String json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.getString("productId");
        price = o.optString("price");
        json = jsonSkuDetails;
    }

    public String getSku() { return sku; }
    public String getPrice() { return price; }

    @Override
    public String toString() { return "SkuDetails:" + json; }
}
