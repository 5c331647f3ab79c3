package com.solrarel.DeadAheadTactics.billing;

import com.solrarel.DeadAheadTactics.billing.util.IabResult;
import com.solrarel.DeadAheadTactics.billing.util.Purchase;
import com.solrarel.DeadAheadTactics.billing.util.SkuDetails;

/**
 * Billing outcomes passed to game code. In onPurchaseFailed, purchase is null when no purchase
 * flow ran.
 */
public interface IBillingCallbackHandler {
    public void onPurchase(Purchase purchase);
    public void onSkuReceived(SkuDetails result);
    public void onPurchaseFailed(IabResult result, Purchase purchase, String sku);
    public void onConsumeComplete(boolean result);
}
