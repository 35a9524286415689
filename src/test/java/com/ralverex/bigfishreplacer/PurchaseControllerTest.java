/*
 * Tests PurchaseController along the same path the game uses. Each test builds FriendsActivity
 * under Robolectric, takes the controller back from BigFishNativeBridge, and checks outcomes only
 * through log lines by tag and the bridge's purchased flag. BillingClient's static STOCK holds the
 * catalogue, and next is the purchase the next buy returns. Because these and the bridge's fields
 * are static, the @Before step resets them and the log before every test. Private helpers build
 * SkuDetails and Purchase JSON and switch the network.
 */
package com.ralverex.bigfishreplacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.ralverex.FriendsActivity;
import com.ralverex.bigfish.BigFishNativeBridge;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import util.PurchaseVerifier;

@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {
    private static final String UNLOCK = "com.ralverex.ceunlock";
    private static final String COINS = "com.ralverex.coins";

    /**
     * Static store and bridge state outlive a test, so it is cleared here. The revoke call resets
     * purchased, and next = null makes the next buy end as a cancel.
     */
    @Before
    public void emptyStoreAndGame() {
        BillingClient.STOCK.clear();
        BillingClient.OWNED.clear();
        BillingClient.next = null;
        BigFishNativeBridge.notifyPurchaseFailed("ACTION_REVOKE_PURCHASE");
        ShadowLog.clear();
    }

    /**
     * Online with the unlock stocked, start-up connects billing and runs a silent restore. With
     * nothing owned, the bridge gets an empty notifyPurchaseFailed and no FAILED event is tracked.
     */
    @Test
    public void startConnectsAndRestoresSilently() {
        stock(UNLOCK, "$4.99", 4990000, "USD");
        start(false, true);

        assertTrue(logged("PurchaseController", "OnBillingInitializeSucceeded"));
        assertTrue(logged("PurchaseControllerBase", "RestorePurchase"));
        assertTrue(logged("BigFishNativeBridge", "notifyPurchaseFailed  ["));
        assertFalse(logged("EventTracker", "FAILED"));
    }

    @Test
    public void buyEndsInCancelOrFailedValidation() {
        stock(UNLOCK, "$4.99", 4990000, "USD");
        PurchaseController controller = start(false, true);
        // Clears the start-up lines, so the checks below see only this flow.
        ShadowLog.clear();

        // With next null, the buy is reported as cancelled, and the cancel does not also send
        // PURCHASE_FAILED_ALL.
        controller.unlockAll();
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_FAILED_CANCELLED "));
        assertFalse(logged("EventTracker", "PURCHASE_FAILED_ALL"));
        assertTrue(logged("BigFishNativeBridge", "notifyPurchaseFailed "));

        controller.setPurchaseTarget(UNLOCK);
        controller.setLoading(false);
        assertTrue(logged("BigFishNativeBridge", "showLoading false"));

        // purchaseState 1 means purchased in the billing library, but the signature "bad" fails
        // verification, so nothing is granted.
        BillingClient.next = purchase(UNLOCK, 1, "bad");
        controller.unlockAll();
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_FAILED_VALIDATION "));
        assertFalse(BigFishNativeBridge.nativeIsPurchased());
    }

    @Test
    public void grantTracksRevenueAndTellsTheGame() {
        stock(UNLOCK, "$4.99", 4990000, "USD");
        PurchaseController controller = start(false, true);
        controller.setPurchaseTarget(UNLOCK);

        // Called directly, without any store flow. Revenue is expected with the stocked product's
        // currency and amount, 4.99 USD, followed by both completion events and a success on the
        // bridge.
        controller.afterFulfillPurchase("token-1", UNLOCK, 0, false);
        assertTrue(logged("EventTracker", "trackPurchase com.ralverex.ceunlock USD 4.99"));
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_COMPLETED {"));
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_COMPLETED_ALL {"));
        assertTrue(logged("BigFishNativeBridge", "notifyPurchaseSucceeded EVENT_PURCHASE_COMPLETE"));
        assertTrue(BigFishNativeBridge.nativeIsPurchased());
    }

    @Test
    public void failureWithoutInternetOrProduct() {
        // Offline from the start, so the unlock fails for lack of internet.
        PurchaseController controller = start(false, false);

        controller.unlockAll();
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_FAILED_NOINTERNET "));

        // Once online, the empty STOCK makes the same call fail with product-not-found.
        connect(true);
        controller.unlockAll();
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_FAILED_PRODUCT_NOT_FOUND "));
    }

    @Test
    public void emptyManualRestoreRevokesUnlock() {
        stock(UNLOCK, "$4.99", 4990000, "USD");
        PurchaseController controller = start(false, true);
        // Marks the unlock as owned by hand, so the restore has something to take back.
        BigFishNativeBridge.notifyPurchaseSucceeded("");

        controller.restorePurchases(true);
        assertTrue(logged("EventTracker", "trackEvent RESTORE_FAILED_RESTORE_EMPTY "));
        assertFalse(BigFishNativeBridge.nativeIsPurchased());
    }

    @Test
    public void restoreOnStartupRunsOnceUnlessDisabled() {
        stock(UNLOCK, "$4.99", 4990000, "USD");
        PurchaseController controller = start(false, true);
        ShadowLog.clear();
        // The count looks for exact RestorePurchase messages after the log was cleared, so the
        // second call must add none.
        controller.restoreOnStartup();
        controller.restoreOnStartup();
        assertEquals(1, ShadowLog.getLogsForTag("PurchaseControllerBase").stream()
                .filter(item -> item.msg.equals("RestorePurchase")).count());

        // With this system property set to 1, a newly built controller must not restore at
        // start-up.
        ShadowSystemProperties.override("debug.friendly.disable_restore", "1");
        controller = start(false, true);
        ShadowLog.clear();
        controller.restoreOnStartup();
        assertFalse(logged("PurchaseControllerBase", "RestorePurchase"));
    }

    @Test
    public void testBuildLoadsListedProductsOnMarkReady() {
        stock(UNLOCK, "$4.99", 4990000, "USD");
        stock(COINS, "$0.99", 990000, "USD");
        // A test build with both products stocked reports none to the bridge until markReady runs.
        // After that both ids are reported, and the unlock id is ceunlock.
        PurchaseController controller = start(true, true);
        assertFalse(logged("BigFishNativeBridge", "onProductAvailable"));

        controller.markReady();
        assertTrue(logged("BigFishNativeBridge", "onProductAvailable com.ralverex.coins"));
        assertTrue(logged("BigFishNativeBridge", "onProductAvailable com.ralverex.ceunlock"));
        assertEquals(UNLOCK, controller.getUnlockProductId());
    }

    @Test
    public void productInfoForTheGame() {
        // A leading space on the dollar price, and a euro price with a comma decimal and a
        // no-break space that Helpers.isValidPrice refuses, exercise price formatting.
        stock(UNLOCK, " $4.99", 4990000, "USD");
        stock(COINS, "1,99\u00A0€", 1990000, "EUR");
        PurchaseController controller = start(true, true);
        controller.markReady();

        assertEquals("Title com.ralverex.ceunlock", controller.getProductInfo(UNLOCK, 1));
        assertEquals("About com.ralverex.ceunlock", controller.getProductInfo(UNLOCK, 2));
        assertEquals("$4.99", controller.getProductInfo(UNLOCK, 3));
        // The euro product's expected text is built from its currency code and amount, "EUR 1.99",
        // not its store string.
        assertEquals("EUR 1.99", controller.getProductInfo(COINS, 3));
        // An unknown product gives an empty string, not null.
        assertEquals("", controller.getProductInfo("com.ralverex.missing", 1));
    }

    @Test
    public void analyticsReachEventTracker() {
        PurchaseController controller = start(false, true);

        controller.reportCustomEvent("LEVEL_DONE", "level_3");
        assertTrue(logged("EventTracker", "trackEvent LEVEL_DONE {param=level_3, store=GooglePlay}"));

        // analytics is the controller's PurchaseLog. Two purchases are recorded and only token-2
        // is marked fulfilled, so reconnect is expected to report only the ceunlock entry.
        controller.analytics.recordPurchase("token-1", UNLOCK, new Date(1000));
        controller.analytics.recordPurchase("token-2", COINS, new Date(2000));
        controller.analytics.markFulfilled("token-2");
        controller.reconnect();
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_NOT_FULFILLED {productId=com.ralverex.ceunlock, date=1000"));
        assertFalse(logged("EventTracker", "productId=com.ralverex.coins"));
    }

    @Test
    public void failureNames() {
        stock(UNLOCK, "$4.99", 4990000, "USD");
        PurchaseController controller = start(false, true);

        controller.setPurchaseTarget(UNLOCK);
        // Code 6 is the billing library's ERROR response. The expected events name it CODE_6 and
        // carry the target product as IAPNAME.
        controller.onPurchasesUpdated(new BillingResult(6, "Error"), null);
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_FAILED_CODE_6 "));
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_FAILED_ALL {ERRORCAPTION=CODE_6, IAPNAME=com.ralverex.ceunlock"));

        // purchaseState 2 means pending in the billing library. This pending purchase with no
        // signature is expected to end in PURCHASE_FAILED_NOINFO.
        BillingClient.next = purchase(UNLOCK, 2, "");
        controller.unlockAll();
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_FAILED_NOINFO "));

        connect(false);
        controller.setPurchaseTarget(UNLOCK);
        // An OK result (code 0) with a purchase, received while offline, is still expected to fail
        // with NOINTERNET.
        controller.onPurchasesUpdated(new BillingResult(0, ""), Collections.singletonList(purchase(COINS, 1, "")));
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_FAILED_NOINTERNET "));
    }

    @Test
    public void testBuildEventsNameTheProductWithoutPrefix() {
        stock(UNLOCK, "$4.99", 4990000, "USD");
        PurchaseController controller = start(true, true);
        controller.markReady();

        // In a test build the event name ends with the product id without its prefix, here
        // _ceunlock, and the result also reaches the bridge through notifyPurchaseResult.
        controller.startPurchase(UNLOCK);
        assertTrue(logged("EventTracker", "trackEvent PURCHASE_FAILED_CANCELLED_ceunlock "));
        assertTrue(logged("BigFishNativeBridge", "notifyPurchaseResult "));
    }

    @Test
    public void verifierRefusesWrongSignatureAndEmptyKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each generateKeyPair call makes a new pair. The store key comes from the first pair and
        // the signature from the second, so verification must fail.
        generator.initialize(1024);
        String storeKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        String json = purchase(UNLOCK, 1, "").getOriginalJson();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(json.getBytes("UTF-8"));
        Purchase signedByAnother = new Purchase(json, Base64.getEncoder().encodeToString(signer.sign()));

        assertFalse(PurchaseVerifier.verify(signedByAnother, storeKey));
        // An empty license key is refused before any key is parsed.
        assertFalse(PurchaseVerifier.verify(signedByAnother, ""));
    }

    private static PurchaseController start(boolean testBuild, boolean online) {
        if (testBuild) {
            // The flag is set on the application before the activity is built. Robolectric gives
            // each test a new application, so the flag does not carry over to the next test.
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        connect(online);
        // Building the activity runs onCreate, which creates the controller. The cast expects the
        // bridge to hold a PurchaseController.
        Robolectric.buildActivity(FriendsActivity.class).setup();
        return (PurchaseController) BigFishNativeBridge.getPurchaseController();
    }

    private static void connect(boolean online) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // A null active network makes IsInternetConnectionPresent false.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(online ? wifi : null);
    }

    private static void stock(String productId, String price, long micros, String currency) {
        try {
            // Title and description are derived from the id, as "Title <id>" and "About <id>",
            // which productInfoForTheGame checks. The price, micros and currency are passed
            // through unchanged.
            BillingClient.STOCK.put(productId, new SkuDetails("{\"productId\":\"" + productId + "\",\"type\":\"inapp\","
                    + "\"title\":\"Title " + productId + "\",\"description\":\"About " + productId + "\",\"price\":\""
                    + price + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"" + currency + "\"}"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Purchase purchase(String productId, int state, String signature) {
        try {
            // The token is "token-" plus the product id, and the order id is always GPA.1.
            return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + productId + "\",\"purchaseTime\":1000,"
                    + "\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + productId + "\"}", signature);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean logged(String tag, String text) {
        // Matches a substring in any line logged under the tag since the last ShadowLog.clear.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
