/*
 * Drives the SolrarelIAP singleton against the BillingService that Host.installPlayStore binds,
 * and turns every billing callback into one string in events so that each test can compare the
 * exact order of results. One RSA pair serves all tests: init gets its public half, and sign()
 * uses the private half, so a signature made over other data must be rejected. Each test starts
 * with Host.launch, which clears SolrarelIAP's static state, so every test begins with a fresh
 * singleton. Work that finishes on the looper or a background thread is waited for with await,
 * which counts events.
 */
package com.solrarel.DeadAheadTactics.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.BillingService;
import com.solrarel.DeadAheadTactics.ExtendedUnityPlayerActivity;
import com.solrarel.DeadAheadTactics.billing.util.IabResult;
import com.solrarel.DeadAheadTactics.billing.util.Purchase;
import com.solrarel.DeadAheadTactics.billing.util.SkuDetails;
import com.solrarel.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SolrarelIAPTest {
    /**
     * Static so the pair is made once per class; the private half never leaves this test, the
     * public half reaches init through publicKey.
     */
    private static final KeyPair keys = generateKeys();
    private static final String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

    /**
     * Synchronized because callbacks may arrive off the test thread:
     * consumeLetsTheSkuBeBoughtAgain asserts that onConsumeComplete does.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the thread of the last onConsumeComplete, so a test can check that consume did not run
     * its work on the caller's thread.
     */
    private Thread consumedOn;
    /**
     * Each callback becomes one line, for example onPurchaseFailed with response 3 for "gems"
     * gives "failed 3 gems".
     */
    private final IBillingCallbackHandler handler = new IBillingCallbackHandler() {
        public void onPurchase(Purchase purchase) { events.add("purchase " + purchase.getSku()); }
        public void onSkuReceived(SkuDetails result) { events.add("sku " + result.getSku() + " " + result.getPrice()); }
        public void onPurchaseFailed(IabResult result, Purchase purchase, String sku) { events.add("failed " + result.getResponse() + " " + sku); }
        public void onConsumeComplete(boolean result) { consumedOn = Thread.currentThread(); events.add("consumed " + result); }
    };
    private ExtendedUnityPlayerActivity activity;
    private BillingService store;

    /**
     * A static initializer cannot throw checked exceptions, so a missing RSA provider surfaces as
     * an AssertionError when the class loads.
     */
    private static KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The token is derived from the sku, for example "gems" gives "token-gems"; BillingService
     * keys owned purchases by this token, so two purchases of one sku share one entry.
     */
    private static String purchaseData(String sku) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    /**
     * SHA1withRSA over the platform-default bytes of data, Base64 without line breaks; the result
     * verifies only against the exact string that was signed, which is how the tests build forged
     * answers.
     */
    private static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * launch comes first because it clears static state; the store is installed afterwards so that
     * init finds its billing service.
     */
    private void start() throws Exception {
        activity = Host.launch();
        store = Host.installPlayStore();
        store.addProduct("gems", "$0.99");
        store.addProduct("coins", "$1.99");
    }

    /**
     * Returns after 5 s even if fewer events came, so a missing callback shows up in the following
     * assertEquals rather than here.
     */
    private void await(int count) throws InterruptedException {
        Host.idleUntil(() -> events.size() >= count);
    }

    /**
     * Expects the purchase screen to have been started with request code 13231 and answers through
     * onActivityResult with that same code.
     */
    private void screenAnswers(int resultCode, Intent data) {
        assertEquals(13231, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(13231, resultCode, data);
    }

    /**
     * A response of 0 with purchase data for sku; passing the signature of some other data makes
     * an answer that must fail verification.
     */
    private static Intent paid(String sku, String signature) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData(sku))
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /**
     * No store is installed, so setup cannot bind; the expected list shows that consume and
     * requestPurchase both report at once, with no waiting on the looper.
     */
    @Test
    public void withoutBillingServiceSetupFailsAndPurchaseFailsAtOnce() throws Exception {
        Host.launch();
        SolrarelIAP.Instance().init(publicKey, true, handler);
        SolrarelIAP.Instance().consume("gems");
        SolrarelIAP.Instance().requestPurchase("gems", "");

        assertFalse(SolrarelIAP.Instance().isPurchasesAvailable());
        assertEquals("[consumed false, failed 3 gems]", events.toString());
    }

    /**
     * Prices are asked before setup finishes, and the expected events show that they arrive after
     * it. The owned "vip" purchase verifies and is reported; "forged" carries the signature of
     * vip's data, so it is dropped; "unknown" is not a product, so it gives no sku event. await(2)
     * waits for "purchase vip" and "sku gems".
     */
    @Test
    public void pricesAskedBeforeSetupArriveWithOwnedVerifiedPurchasesOnce() throws Exception {
        start();
        store.addOwnedPurchase(purchaseData("vip"), sign(purchaseData("vip")));
        store.addOwnedPurchase(purchaseData("forged"), sign(purchaseData("vip")));
        SolrarelIAP.Instance().init(publicKey, false, handler);
        SolrarelIAP.Instance().requestPrices(new String[]{"gems", "unknown"});
        await(2);
        assertTrue(SolrarelIAP.Instance().isPurchasesAvailable());

        // A second query after setup reports only the price: owned purchases are expected once,
        // not again on each query.
        SolrarelIAP.Instance().requestPrices(new String[]{"coins"});
        await(3);
        assertEquals("[purchase vip, sku gems $0.99, sku coins $1.99]", events.toString());
    }

    /**
     * Each answered screen maps to one event in order: coins, asked while the gems screen is open,
     * fails with 6 at once; the cancel gives -1005; RESPONSE_CODE 6 gives 6; the coins signature
     * on gems data gives -1003; the matching signature gives the purchase.
     */
    @Test
    public void purchaseScreenResults() throws Exception {
        start();
        SolrarelIAP.Instance().init(publicKey, false, handler);
        Host.idleUntil(SolrarelIAP.Instance()::isPurchasesAvailable);

        SolrarelIAP.Instance().requestPurchase("gems", "level 3");
        SolrarelIAP.Instance().requestPurchase("coins", "");
        assertFalse("a query can't start while the screen is open", SolrarelIAP.Instance().requestPrices(new String[]{"gems"}));
        screenAnswers(Activity.RESULT_CANCELED, null);
        SolrarelIAP.Instance().requestPurchase("gems", "level 3");
        screenAnswers(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        SolrarelIAP.Instance().requestPurchase("gems", "level 3");
        screenAnswers(Activity.RESULT_OK, paid("gems", sign(purchaseData("coins"))));
        SolrarelIAP.Instance().requestPurchase("gems", "level 3");
        screenAnswers(Activity.RESULT_OK, paid("gems", sign(purchaseData("gems"))));
        // The store never records this purchase, since addOwnedPurchase is not called, so the
        // closing 7 comes from SolrarelIAP's own record of the earlier purchase and no screen
        // opens.
        SolrarelIAP.Instance().requestPurchase("gems", "level 3");

        assertEquals("[failed 6 coins, failed -1005 gems, failed 6 gems, failed -1003 gems, purchase gems, failed 7 gems]", events.toString());
    }

    @Test
    public void consumeLetsTheSkuBeBoughtAgain() throws Exception {
        start();
        store.addOwnedPurchase(purchaseData("gems"), sign(purchaseData("gems")));
        SolrarelIAP.Instance().init(publicKey, false, handler);
        SolrarelIAP.Instance().requestPrices(new String[]{"gems"});
        await(2);

        // "coins" has no owned purchase, and the expected list shows no event for it; only the
        // gems consume reports.
        SolrarelIAP.Instance().consume("coins");
        SolrarelIAP.Instance().consume("gems");
        await(3);
        assertNotSame("the caller's thread is not blocked", Thread.currentThread(), consumedOn);
        // After consume, a new query still works and reports the price, with no repeated purchase
        // of gems.
        SolrarelIAP.Instance().requestPrices(new String[]{"coins"});
        await(4);
        assertEquals("[purchase gems, sku gems $0.99, consumed true, sku coins $1.99]", events.toString());

        // consumePurchase removed the token from the store and SolrarelIAP forgot its record, so
        // gems opens the screen again and succeeds; this is unlike purchaseScreenResults, where a
        // second buy fails with 7.
        SolrarelIAP.Instance().requestPurchase("gems", "");
        screenAnswers(Activity.RESULT_OK, paid("gems", sign(purchaseData("gems"))));
        assertEquals("purchase gems", events.get(4));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgainUntilDestroyAndInitSetsUpAgain() throws Exception {
        start();
        SolrarelIAP.Instance().init(publicKey, false, handler);
        Host.idleUntil(SolrarelIAP.Instance()::isPurchasesAvailable);
        // The owned purchase is added only after setup, so it can only be reported through the
        // broadcast that follows.
        store.addOwnedPurchase(purchaseData("gems"), sign(purchaseData("gems")));

        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        await(1);
        assertEquals("[purchase gems]", events.toString());

        // destroy is expected to unregister the broadcast receiver and unbind the billing
        // connection; the following asserts check both.
        SolrarelIAP.Instance().destroy();
        assertFalse(SolrarelIAP.Instance().isPurchasesAvailable());
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());

        // A second init after destroy must bind and set up again.
        SolrarelIAP.Instance().init(publicKey, false, handler);
        Host.idleUntil(SolrarelIAP.Instance()::isPurchasesAvailable);
        assertTrue(SolrarelIAP.Instance().isPurchasesAvailable());
    }
}
