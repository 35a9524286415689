/*
 * Drives Google Play billing purchases and restores on top of PurchaseControllerBase, which holds
 * purchaseMode, step and the failure and success reporting. onCreate builds the client and starts
 * connecting. A successful setup callback, and markReady, lead to queryProductDetails, which fills
 * skuDetailsCache and then restores or launches the purchase flow depending on purchaseMode.
 * Purchases from onPurchasesUpdated or queryPurchases go through handlePurchase, which rejects a
 * wrong product, an unfinished state or a failed verification. dispatchPurchase then consumes or
 * acknowledges the purchase and ends in grantPurchase and completePurchase, while failure paths go
 * through failPurchase, which resets purchaseMode to None.
 */
package com.ralverex.bigfishreplacer;

import tracking.EventTracker;

import util.BillingCallbacks;
import util.Helpers;
import util.PurchaseVerifier;

import logging.Logger;

import billing.AcknowledgeRequest;
import billing.ConsumeRequest;
import billing.PurchaseQuery;
import billing.PurchaseUpdatesListener;
import billing.SetupListener;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PurchaseController extends PurchaseControllerBase implements SetupListener, PurchaseUpdatesListener {
    private final Logger logger = Logger.getLogger("PurchaseController");
    private BillingClient billingClient;
    /**
     * Filled only by a successful details query and read by canStartPurchase, launchBillingFlow,
     * grantPurchase and getProductInfo; in test builds a non-empty cache also stops
     * queryProductDetails from querying again.
     */
    private final HashMap<String, SkuDetails> skuDetailsCache = new HashMap<>();

    private double convertMicrosToAmount(SkuDetails skuDetails) {
        // Divides by one million, so 4990000 becomes 4.99.
        return skuDetails.c() / 1000000.0d;
    }

    private String getFirstSku(Purchase purchase) {
        // Only element 0 is read, so the list must not be empty.
        return purchase.f().get(0);
    }

    /**
     * Checks run in a fixed order (product, state, signature), and each failure reports once and
     * returns before any analytics or acknowledgement.
     */
    private void handlePurchase(Purchase purchase, int billingResponseCode, boolean isRestored) {
        // Test builds sell several products from the native list, so only release builds insist on
        // the single unlock product.
        if (!FriendsApplication.isTestBuild()) {
            String currentProduct = getFirstSku(purchase);
            if (!currentProduct.equals(getUnlockProductId())) {
                failPurchase("$Wrong purchase", 0, "HandlePurchase", currentProduct);
                return;
            }
        }

        // Any state other than 1 ends here; 2 only adds a warning log before the same failure.
        if (purchase.b() != 1) {
            if (purchase.b() == 2) {
                logger.warn("HandlePurchase PENDING");
            }
            failPurchase("Purchase is pending", 0, "", getFirstSku(purchase));
            return;
        }


        if (!PurchaseVerifier.verify(purchase, FriendsApplication.getConfig().getLicenseKey())) {
            failPurchase("EVENT_PURCHASE_ERROR_VALIDATION", 0, "", getFirstSku(purchase));
            return;
        }

        String productId = getFirstSku(purchase);
        // Recorded before the step check, so a purchase stopped at step_handled is still logged.
        analytics.recordPurchase(purchase.d(), productId, new Date(purchase.c()));

        logger.info(String.format("HandlePurchase begin: %s, isRestored = %s", productId, isRestored ? "1" : "0"));

        // When setStep has set step_handled (11), handling stops after logging, with no
        // acknowledgement and no grant.
        if (step == step_handled) {
            return;
        }

        dispatchPurchase(purchase.d(), productId, billingResponseCode, isRestored, purchase);
    }

    private void dispatchPurchase(String orderId, String productId, int billingResponseCode, boolean isRestored, Purchase purchase)
    {
        // Shared by the consume and acknowledge paths; each passes its own error text, which
        // onPurchaseResult uses only when the call fails.
        BillingCallbacks.ResultCallback resultCallback = (billingResult, errorMessage) -> {
            onPurchaseResult(orderId, productId, billingResponseCode, isRestored, billingResult, errorMessage);
        };

        Runnable consumePurchase = () -> {
            ConsumeRequest consumeParams = ConsumeRequest.newBuilder()
                    .setToken(purchase.d())
                    .build();
            billingClient.b(consumeParams, (billingResult, purchaseToken) -> {
                resultCallback.onResult(billingResult, "$Error while consuming purchase");
            });
        };

        Runnable acknowledgePurchase = () -> {
            // When g() is true there is no network call, and the purchase is granted at once with
            // the response code the purchase arrived with.
            if (!purchase.g()) {
                AcknowledgeRequest acknowledgePurchaseParams = AcknowledgeRequest.newBuilder()
                        .setToken(purchase.d())
                        .build();
                billingClient.a(acknowledgePurchaseParams, billingResult -> {
                    resultCallback.onResult(billingResult, "$Error while acknowledging purchase");
                });
            } else {
                grantPurchase(orderId, productId, billingResponseCode, isRestored);
            }
        };

        // Consumable products are consumed, all others only acknowledged
        if (FriendsApplication.isTestBuild()) {
            if (BigFishNativeBridge.isConsumable(productId)) {
                consumePurchase.run();
            } else {
                acknowledgePurchase.run();
            }
        } else {
            acknowledgePurchase.run();
        }
    }

    /**
     * Shows the loading indicator before connecting; the outcome arrives in onBillingSetupFinished
     * or onDisconnected.
     */
    private void connectBilling() {
        if (billingClient.d()) {
            return;
        }

        setLoading(true);

        billingClient.i(this);
    }

    private void queryProductDetails() {
        if (!billingClient.d()) {
            return;
        }

        // Test builds wait until markReady has run and query only once per cache.
        if (FriendsApplication.isTestBuild()) {
            if (!ready)
                return;
            if (!skuDetailsCache.isEmpty())
                return;
        }

        // Release builds ask for just the unlock product; test builds ask for every id the native
        // side supplies.
        List<String> productList = getProductList();
        if (productList.isEmpty())
            return;

        setLoading(true);

        SkuDetailsParams.Builder params = SkuDetailsParams.c()
                .b(productList)
                .c("inapp");

        billingClient.h(params.a(), (billingResult, skuDetailsList) -> {
            if (billingResult.b() == 0 && !skuDetailsList.isEmpty()) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    String sku = skuDetails.e();
                    skuDetailsCache.put(sku, skuDetails);
                    if (FriendsApplication.isTestBuild()) {
                        BigFishNativeBridge.onProductAvailable(sku);
                    }
                }
                // purchaseMode picks the follow-up: RestoreAfterInit restores silently,
                // PurchaseProductId resumes the purchase started in beginPurchase, Restore runs a
                // manual restore, and None does nothing.
                if (purchaseMode == PurchaseMode.RestoreAfterInit) {
                    restorePurchases(false);
                } else if (purchaseMode == PurchaseMode.PurchaseProductId) {
                    launchBillingFlow(productId);
                } else if (purchaseMode == PurchaseMode.Restore) {
                    restorePurchases(true);
                }
            } else if (billingResult.b() == 0 && skuDetailsList.isEmpty()) {
                failPurchase("EVENT_PURCHASE_ERROR_PRODUCT_NOT_FOUND", billingResult.b(), "", "");
            } else {
                failPurchase("EVENT_PURCHASE_ERROR_CONNECTION", billingResult.b(), "", "");
            }
        });
    }

    private void onPurchaseResult(String orderId, String productId, int billingResponseCode, boolean isRestored, BillingResult billingResult, String errorMessage)
    {
        if (billingResult.b() == 0) {
            // Marked fulfilled before the step check, so analytics see the fulfilment even when
            // the grant is skipped.
            analytics.markFulfilled(orderId);
            // step_fulfilled (12) stops the grant after the consume or acknowledge call has
            // already succeeded.
            if (step == step_fulfilled) {
                return;
            }
            afterFulfillPurchase(orderId, productId, billingResponseCode, isRestored);
        } else {
            failPurchase(errorMessage, billingResult.b(), "", productId);
        }
    }

    @Override
    public void markReady() {
        // ready must be set first, because in test builds queryProductDetails returns early while
        // ready is false.
        super.markReady();
        queryProductDetails();
    }

    @Override
    protected void queryPurchases() {
        PurchaseQuery queryParams = PurchaseQuery.newBuilder()
                .setType("inapp")
                .build();

        billingClient.g(queryParams, (billingResult, purchases) -> onQueryPurchases(billingResult, purchases));
    }

    private void onQueryPurchases(BillingResult billingResult, List<Purchase> purchases) {
        boolean hasPurchases = false;
        if (billingResult.b() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                boolean isRestored = true;
                // In test builds owned consumables are passed on as new purchases, not restores.
                if (FriendsApplication.isTestBuild() && BigFishNativeBridge.isConsumable(getFirstSku(purchase))) {
                    isRestored = false;
                }
                handlePurchase(purchase, billingResult.b(), isRestored);
                hasPurchases = true;
            }
        }

        // An error result and an empty list both count as no purchases. Outside test builds, a
        // native side that still reports the unlock as purchased is then told
        // ACTION_REVOKE_PURCHASE.
        if (!hasPurchases) {
            failPurchase("EVENT_PURCHASE_ERROR_RESTORE_EMPTY", 0, "QueryPurchases", "");
            if (!FriendsApplication.isTestBuild() && BigFishNativeBridge.nativeIsPurchased()) {
                BigFishNativeBridge.notifyPurchaseFailed("ACTION_REVOKE_PURCHASE");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guards against onDestroy running when onCreate never built the client.
        if (billingClient == null) {
            return;
        }

        billingClient.c();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        billingClient = BillingClient.f(FriendsApplication.getContext())
                .b()
                .d(this)
                .a();

        // Release builds begin in RestoreAfterInit, so the first successful details query starts a
        // silent restore; test builds begin in None.
        purchaseMode = PurchaseMode.RestoreAfterInit;

        if (FriendsApplication.isTestBuild()) {
            purchaseMode = PurchaseMode.None;
        }

        connectBilling();
        initializeBridge();
    }

    @Override
    protected boolean canStartPurchase(String productId) {
        // The base method only logs, so its return value is ignored.
        super.canStartPurchase(productId);

        // Returning false parks the request: purchaseMode remains PurchaseProductId or Restore, so
        // once setup and the details query finish, queryProductDetails continues the flow itself.
        if (!billingClient.d()) {
            connectBilling();
            return false;
        }

        SkuDetails skuDetails = skuDetailsCache.get(productId);
        if (skuDetails == null) {
            queryProductDetails();
            return false;
        }

        return true;
    }

    @Override
    protected void launchBillingFlow(String productId) {
        setLoading(true);
        // Relies on the details already being cached, which canStartPurchase or the details
        // callback ensures before this runs.
        SkuDetails skuDetails = skuDetailsCache.get(productId);
        Cocos2dxActivity activity = Cocos2dxActivity.V();

        BillingFlowParams flowParams = BillingFlowParams.a()
                .b(skuDetails)
                .a();

        int responseCode = billingClient.e(activity, flowParams).b();
        // Only a nonzero code is handled here; it fails the purchase at once.
        if (responseCode == 0) {
            return;
        }

        logger.warn("beginPurchase failed");
        failPurchase("EVENT_PURCHASE_ERROR_CONNECTION",
                responseCode, "", skuDetails.e());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The first purchase's product is used only to label failure reports, and stays empty when
        // there are no purchases.
        String productId = "";
        if (purchases != null && purchases.size() > 0) {
            productId = getFirstSku(purchases.get(0));
        }

        if (billingResult.b() == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, billingResult.b(), false);
            }
        } else if (billingResult.b() == 7 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, billingResult.b(), true);
            }
        } else if (billingResult.b() == 1) {
            // Empty error text with code 1 still reaches reportPurchaseFailed, which names it
            // CANCELLED because isCancelResult(1) is true.
            failPurchase("", billingResult.b(), "", productId);
        } else if (billingResult.b() == -1) {
            failPurchase("EVENT_PURCHASE_ERROR_CONNECTION", billingResult.b(), "", productId);
        } else if (billingResult.b() == 7) {
            purchaseMode = PurchaseMode.Restore;
            queryPurchases();
        } else {
            failPurchase("", billingResult.b(), "", productId);
        }
    }

    protected void grantPurchase(String orderId, String productId, int billingResponseCode, boolean isRestored) {
        boolean isSuccess = false;
        // Only code 0 counts as success. For a purchase that arrived with 7, isSuccess stays
        // false, so completePurchase skips its completed events and no price is tracked, yet the
        // native side is still told the purchase succeeded.
        if (billingResponseCode == 0) {
            isSuccess = true;
        }

        if (isSuccess) {
            SkuDetails skuDetails = skuDetailsCache.get(productId);
            // Revenue is tracked only when details are cached, for example currency USD and a
            // price of 4990000 tracked as 4.99.
            if (skuDetails != null) {
                String currency = skuDetails.d();
                double price = convertMicrosToAmount(skuDetails);
                EventTracker.getInstance().trackPurchase(productId, currency, price);
            }
        }

        super.completePurchase(orderId, productId, isSuccess, isRestored);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.b() == 0) {
            logger.info("OnBillingInitializeSucceeded");

            // A successful setup moves straight to the details query, whose callback continues
            // according to purchaseMode.
            queryProductDetails();
        } else if (result.b() == 3) {
            logger.warn("OnBillingInitializeFailed: " + result.a());
            failPurchase("EVENT_PURCHASE_ERROR_NOT_ALLOWED", result.b(), "", "");
        } else {
            logger.warn("OnBillingInitializeFailed: " + result.a());
            failPurchase("EVENT_PURCHASE_ERROR_CONNECTION", result.b(), "", "");
        }
    }

    @Override
    public void onDisconnected() {
        logger.info("onBillingServiceDisconnected");
        // Code 0 with CONNECTION text makes reportPurchaseFailed name the error NOINTERNET.
        failPurchase("EVENT_PURCHASE_ERROR_CONNECTION", 0, "onBillingServiceDisconnected", "");
    }

    @Override
    public void afterFulfillPurchase(String orderId, String productId, int billingResponseCode, boolean isRestored) {
        // super only logs; the grant always follows.
        super.afterFulfillPurchase(orderId, productId, billingResponseCode, isRestored);
        grantPurchase(orderId, productId, billingResponseCode, isRestored);
    }

    @Override
    protected boolean isCancelResult(int billingResponseCode) {
        return billingResponseCode == 1; // BillingResponseCode.USER_CANCELED;
    }

    @Override
    public String getProductInfo(String productId, int productInfoType) {
        // Unknown products and unknown info types both give an empty string.
        SkuDetails skuDetails = skuDetailsCache.get(productId);
        if (skuDetails == null) {
            return "";
        }
        String productInfo = "";

        if (productInfoType == 1) {
            productInfo = skuDetails.f();
        } else if (productInfoType == 2) {
            productInfo = skuDetails.a();
        } else if (productInfoType == 3) {
            // Non-breaking spaces become plain spaces before the price is checked and formatted.
            productInfo = skuDetails.b().replace('\u00A0', ' ');

            boolean valid = Helpers.isValidPrice(productInfo);
            boolean hasMark = productInfo.contains("?");
            // A price that fails the check or contains '?' is rebuilt from currency and amount
            // with the US locale, so currency EUR and 4990000 give "EUR 4.99" before formatting.
            if (valid && !hasMark) {
                productInfo = Helpers.formatPrice(productInfo);
            } else {
                String currency = skuDetails.d();
                double price = convertMicrosToAmount(skuDetails);
                productInfo = String.format(Locale.US, "%s %.2f", currency, (float) price);
                productInfo = productInfo.replace('\u00A0', ' ');
                Helpers.isValidPrice(productInfo);
                productInfo = Helpers.formatPrice(productInfo);
            }
        }
        return productInfo;
    }
}
