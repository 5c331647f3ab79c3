/*
 * IabHelper fills it through the package-private adders, and callers then read it. Both maps keep
 * insertion order, and a second entry for the same SKU replaces the first.
 */
package com.solrarel.DeadAheadTactics.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The owned purchases and the SKU details of one inventory query, by SKU. */
public class Inventory {
    private final Map<String, SkuDetails> skuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<>();

    /**
     * Returns null for a SKU that is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /**
     * Both lists are copies, so callers cannot change the maps.
     */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchaseMap.values());
    }

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<>(skuMap.values());
    }

    void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuMap.put(details.getSku(), details);
    }
}
