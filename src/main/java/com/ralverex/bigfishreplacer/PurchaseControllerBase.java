/*
 * Holds the shared state of a purchase flow: purchaseMode tells a user purchase, a manual restore,
 * a startup restore and idle apart, and step lets callers stop handling at the handled or
 * fulfilled stage. startPurchase, onPurchasePressed and unlockAll go through beginPurchase, while
 * restoreOnStartup goes through restorePurchases. Both paths check the internet connection, then
 * canStartPurchase, and then hand off to the subclass's launchBillingFlow or queryPurchases.
 * Outcomes end in failPurchase or completePurchase, which report events named by mode, notify the
 * native bridge, clear the in-progress flag and reset purchaseMode to None. Test builds use the
 * native product list and report results per product.
 */
package com.ralverex.bigfishreplacer;

import controller.PurchaseControllerApi;
import controller.PurchaseControllerDefaults;

import tracking.EventTracker;

import util.Helpers;
import util.Query;

import logging.Logger;

import stats.PurchaseLog;

import store.ListenerDefaults;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ralverex.FriendsApplication;
import com.ralverex.bigfish.BigFishNativeBridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class PurchaseControllerBase  implements PurchaseControllerApi {
    protected final int status_ok = 1;
    protected final int status_error = 2;
    protected final int status_pending = 3;
    /**
     * Compared with the step that setStep stores, to stop handling after the handled or fulfilled
     * stage.
     */
    protected final int step_handled = 11;
    protected final int step_fulfilled = 12;

    private final Logger logger = Logger.getLogger("PurchaseControllerBase");
    protected final PurchaseLog analytics = new PurchaseLog(this);
    /**
     * Built in onCreate from the package name plus ".ceunlock", so it is null until onCreate runs.
     */
    private String unlockProductId;
    /**
     * The target of the current user purchase, set by setPurchaseTarget and used by failure
     * reports when no product is given.
     */
    protected String productId;
    private final Handler handler = new Handler();
    /**
     * Set by the system property read in readRestoreFlag, or after the first startup restore.
     */
    private boolean restoreDisabled;

    protected boolean ready;
    protected int step;

    protected enum PurchaseMode {
        None,
        RestoreAfterInit,
        PurchaseProductId,
        Restore
    }
    /**
     * None means no flow is active; outcomes then count as startup results, and failures are not
     * reported as events.
     */
    protected PurchaseMode purchaseMode = PurchaseMode.None;

    private void logState(String msg, InitState initState) {
    }

    /**
     * Errors are logged, never thrown, so analytics failures cannot break a purchase flow.
     */
    private void reportEventIap(String eventName, String paramName, String paramValue) {
        try {
            reportEvent(eventName, Helpers.mapOf(paramName, paramValue));
        } catch (Exception e) {
            logger.error("ReportEventIAP", e);
        }
    }

    private void reportEvent(String eventName, Map<String, Object> eventValue) {
        try {
            // Strips every "EVENT_" and then the configured product prefix, or a fixed default
            // prefix; "EVENT_PURCHASE_COMPLETED_ALL" is tracked as "PURCHASE_COMPLETED_ALL".
            String trackedName = eventName.replace("EVENT_", "");
            String productPrefix = FriendsApplication.getConfig().getProductPrefix();
            if (!Helpers.isEmpty(productPrefix)) {
                trackedName = trackedName.replace(productPrefix, "");
            } else {
                trackedName = trackedName.replace("com.ffsvideogames.", "");
            }

            EventTracker.getInstance().trackEvent(trackedName, eventValue, false);
        } catch (Exception e) {
            logger.error("ReportEventIAPParams", e);
        }
    }

    private void reportPurchaseFailed(boolean isRestore, String args, int billingResponseCode, String productId, String additionalErrorString) {
        try {
            String reportName= isRestore ? "EVENT_RESTORE_FAILED" : "EVENT_PURCHASE_FAILED";
            String errorName = null;

            boolean hasInternetConnection = BigFishNativeBridge.IsInternetConnectionPresent();


            // A nonzero code wins over the error text: 1 gives CANCELLED and 6 gives CODE_6. With
            // code 0, the text "EVENT_PURCHASE_ERROR_VALIDATION" gives VALIDATION, any other
            // non-null text gives NOINFO or NOINTERNET, and null reports nothing.
            if (billingResponseCode != 0) {
                if (isCancelResult(billingResponseCode)) {
                    errorName = "CANCELLED";
                } else {
                    errorName = String.format(Locale.US, "CODE_%d", billingResponseCode);
                }
            } else if (args != null && args.contains("EVENT_PURCHASE_ERROR_")) {
                errorName = args.replace("EVENT_PURCHASE_ERROR_", "");
            } else if (args != null) {
                errorName = hasInternetConnection ? "NOINFO" : "NOINTERNET";
            }

            // CONNECTION is renamed, so "EVENT_PURCHASE_ERROR_CONNECTION" ends up as
            // PURCHASE_FAILED_NOINTERNET.
            if (errorName != null && errorName.equals("CONNECTION")) {
                errorName = "NOINTERNET";
            }

            if (errorName != null) {
                String eventErrorCaption = String.format("%s_%s", reportName, errorName);

                // Without a product id, restores fall back to the unlock product and purchases to
                // the current target.
                if (Helpers.isEmpty(productId)) {
                    if (isRestore) {
                        productId = getUnlockProductId();
                    } else {
                        productId = this.productId;
                    }
                }

                // Only test builds append the product, for example
                // "EVENT_PURCHASE_FAILED_CANCELLED_" followed by the id.
                if (isTestMode() && !Helpers.isEmpty(productId)) {
                    eventErrorCaption += String.format("_%s", productId);
                }

                reportEventIap(eventErrorCaption, "additionalErrorString", additionalErrorString);

                boolean isCancelled = isCancelResult(billingResponseCode);
                if (!isCancelled) {
                    // dont'n report not critical errors
                    String eventNameAll = String.format("%s_ALL", reportName);
                    Map<String, Object> eventValue = Helpers.mapBuilder().put("ERRORCAPTION", errorName).put("IAPNAME", productId)
                            .put("productId", productId).put("additionalErrorString", additionalErrorString).build();
                    reportEvent(eventNameAll, eventValue);
                }
            }

        } catch (Exception e) {
            logger.error("ReportEventPurchaseFailed", e);
        }
    }

    protected static boolean isTestMode() {
        return FriendsApplication.isTestBuild();
    }

    protected abstract void queryPurchases();

    private static boolean isNotConsumable(String productId) {
        return !BigFishNativeBridge.isConsumable(productId);
    }

    private boolean isPurchaseInProgress() {
        // A startup restore (RestoreAfterInit) does not count as in progress, so it shows no
        // loading indicator and sends no error text to the native side.
        return purchaseMode == PurchaseMode.PurchaseProductId
                || purchaseMode == PurchaseMode.Restore;
    }

    @Override
    public void markReady() {
        ready = true;
    }

    @Override
    public String getStoreName() {
        return PurchaseControllerDefaults.getStoreName(this);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subclasses call this first, so the unlock id and restore flag are ready before billing
        // connects.
        unlockProductId = FriendsApplication.getContext().getPackageName() + ".ceunlock";
        readRestoreFlag();

        analytics.start();
    }

    void setPurchaseTarget(String productId) {
        // Setting the mode here lets later asynchronous callbacks resume the purchase and label
        // its failures as purchase failures.
        purchaseMode = PurchaseMode.PurchaseProductId;
        this.productId = productId;
    }

    @Override
    public void unlockAll() {
        logger.info("OnUnlockAllPressed");

        // Test builds have no single unlock product, so this entry point does nothing there.
        if (isTestMode()) {
            return;
        }

        beginPurchase(unlockProductId);
    }

    protected void setLoading(boolean isLoading) {
        // Shows or hides the indicator only during a user purchase or a manual restore.
        if (isPurchaseInProgress()) {
            BigFishNativeBridge.showLoading(isLoading);
        }
    }

    private void beginPurchase(String productId) {
        logState("OnPurchaseProductPressed begin: " + productId, initState);
        // The target is set before the internet check, so even that failure is reported as a
        // purchase failure for this product.
        setPurchaseTarget(productId);

        if (!BigFishNativeBridge.getInstance().checkForInternetConnection(false)) {
            logger.warn("checkForInternetConnection false");
            failPurchase("EVENT_PURCHASE_ERROR_CONNECTION", 0, "StartPurchase_CheckForInternetConnection", productId);
            return;
        }

        if (!canStartPurchase(productId))
            return;

        launchBillingFlow(productId);
    }

    protected boolean canStartPurchase(String productId) {
        logger.info("StartPurchaseIsCanStartPurchase");
        // Subclasses override this; the base version only logs and refuses.
        return false;
    }

    protected abstract void launchBillingFlow(String productId);

    @Override
    public void startPurchase(String productId) {
        beginPurchase(productId);
    }

    public void afterFulfillPurchase(String orderId, String productId, int billingResponseCode, boolean isRestored) {
        logger.info("AfterFulfillPurchase: " + productId);
    }

    protected String getUnlockProductId() {
        if (isTestMode()) {
            // In test builds the first non-consumable id from the native list serves as the unlock
            // product.
            List<String> productList = getProductList();
            return Query.of(productList)
                    .filter((productId) -> isNotConsumable(productId))
                    .first();
        }
        return unlockProductId;
    }

    @Override
    public void reconnect() {
        analytics.resume();
    }

    @Override
    public void attachListener() {
        ListenerDefaults.attachListener(this);
    }

    protected List<String> getProductList() {
        if (isTestMode()) {
            String[] productIds = BigFishNativeBridge.getProductIds();
            // Returns a fixed-size view over the native array.
            return Arrays.asList(productIds);
        }

        List<String> productList = new ArrayList<>();
        productList.add(unlockProductId);
        return productList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPurchasePressed(String productId) {
        beginPurchase(productId);
    }

    protected abstract boolean isCancelResult(int billingResponseCode);

    @Override
    public void restorePurchases(boolean isManual) {
        logger.info("RestorePurchase");
        // The mode is set before the checks, so failures of a manual restore are reported as
        // restore failures, while those of a startup restore report no event.
        purchaseMode = isManual ? PurchaseMode.Restore : PurchaseMode.RestoreAfterInit;
        String productId = getUnlockProductId();

        if (!BigFishNativeBridge.getInstance().checkForInternetConnection(false)) {
            logger.warn("checkForInternetConnection false");
            failPurchase("EVENT_PURCHASE_ERROR_CONNECTION", 0, "RestorePurchase_CheckForInternetConnection", productId);
            return;
        }

        if (!canStartPurchase(productId))
            return;

        queryPurchases();
    }

    @Override
    public void reportCustomEvent(String customevent, String paramname) {
        analytics.reportCustomEvent(customevent, paramname);
    }

    private void readRestoreFlag() {
        try {
            // Reads the hidden Android system property through reflection; only the value "1"
            // disables the startup restore, and any error is logged while restores stay enabled.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            String flag = (String) get.invoke(c, "debug.friendly.disable_restore");
            if (flag.equals("1")) {
                restoreDisabled = true;
            }
        } catch (Exception e) {
            logger.error("TryDisableRestoreOnStartup", e);
        }
    }

    @Override
    public void restoreOnStartup() {
        if (restoreDisabled)
            return;

        restorePurchases(false);
        // Set after the call, so a startup restore runs at most once per instance.
        restoreDisabled = true;
    }

    @Override
    public void setStep(int newStep) {
        step = newStep;
    }

    protected void initializeBridge() {
        if (isTestMode()) {
            // Test builds load the native product list that getProductList and getUnlockProductId
            // read.
            BigFishNativeBridge.loadProductList();
        }
    }

    protected void failPurchase(String args, int billingResponseCode, String additionalErrorString, String productId) {
        // Only user purchases and manual restores produce failure events.
        if (purchaseMode != PurchaseMode.None) {
            if (purchaseMode == PurchaseMode.PurchaseProductId)
                reportPurchaseFailed(false, args, billingResponseCode, productId, additionalErrorString);
            else if (purchaseMode == PurchaseMode.Restore)
                reportPurchaseFailed(true, args, billingResponseCode, productId, additionalErrorString);
        }

        if (purchaseMode == PurchaseMode.None)
            args = "";
        // Error text reaches the native side only during a user purchase or manual restore; other
        // failures are sent with empty text.
        if (!isPurchaseInProgress())
            args = "";

        if (purchaseMode != PurchaseMode.None)
            logger.warn("OnPurchaseFailed");

        BigFishNativeBridge.setPurchaseInProgress(false);

        // Test builds get a per-product failure result, and release builds get just the error
        // text.
        if (isTestMode()) {
            BigFishNativeBridge.notifyPurchaseResult(productId, false, args, "");
        } else {
            BigFishNativeBridge.notifyPurchaseFailed(args);
        }

        // Reset last, so everything above still sees the failing flow's mode.
        purchaseMode = PurchaseMode.None;
    }

    private enum InitState {
        NotInited,
        Inited,
        ProductsRetrieved
    }
    private InitState initState = InitState.NotInited;

    protected void completePurchase(String orderId, String productId, boolean isSuccess, boolean isRestored) {
        String postfix = "";
        // Test builds append the product to the event name, for example
        // "EVENT_PURCHASE_COMPLETED_" followed by the id.
        if (isTestMode()) {
            postfix = "_" + productId;
        }

         String currentSceneName = BigFishNativeBridge.getInstance().getCurrentSceneName();

        Map<String, Object> eventValue = Helpers.mapBuilder().put("currentSceneName", currentSceneName)
                .put("IAPNAME", productId).put("productId", productId).build();
        Map<String, Object> eventValues = Helpers.mapOf("currentSceneName", currentSceneName);


        logger.info("OnPurchaseSucceeded");


        if (isSuccess) {
            // The events follow the mode: None gives the on-startup events, a user purchase gives
            // PURCHASE_COMPLETED, and a manual restore or any restored purchase gives
            // RESTORE_COMPLETED. A new purchase seen during RestoreAfterInit gives none.
            if (purchaseMode == PurchaseMode.None) {
                reportEvent("EVENT_RESTORE_COMPLETED_ON_STARTUP" + postfix, eventValues);
                reportEvent("EVENT_PURCHASE_COMPLETED_ON_STARTUP_ALL", eventValue);
            } else if (purchaseMode == PurchaseMode.PurchaseProductId) {
                reportEvent("EVENT_PURCHASE_COMPLETED" + postfix, eventValues);
                reportEvent("EVENT_PURCHASE_COMPLETED_ALL", eventValue);
            } else if (purchaseMode == PurchaseMode.Restore || isRestored) {
                reportEvent("EVENT_RESTORE_COMPLETED" + postfix, eventValues);
                reportEvent("EVENT_RESTORE_COMPLETED_ALL", eventValue);
            }
        }

        BigFishNativeBridge.setPurchaseInProgress(false);

        // New purchases send "EVENT_PURCHASE_COMPLETE", restored ones send
        // "EVENT_RESTORE_COMPLETED" during a manual restore and otherwise an empty string.
        String msg = "EVENT_PURCHASE_COMPLETE";
        if (isRestored) {
            msg = "";
            if (purchaseMode == PurchaseMode.Restore)
                msg = "EVENT_RESTORE_COMPLETED";
        }

        if (isTestMode()) {
            // In test builds every restored purchase is labelled "RESTORE", whatever the mode.
            String otherInfo = isRestored ? "RESTORE" : msg;
            BigFishNativeBridge.notifyPurchaseResult(productId, true, otherInfo, orderId);
        } else {
            BigFishNativeBridge.notifyPurchaseSucceeded(msg);
        }

        BigFishNativeBridge.setPurchasePending(false);
        // Returning to None ends the flow, so later callbacks are treated as startup results.
        purchaseMode = PurchaseMode.None;
    }
}
