/*
 * Holds, in static fields, what the purchase controller last told the game: whether the unlock is
 * owned, the loading, in-progress and pending flags, and the products reported available. Each
 * setter updates its field and then logs the call together with the whole state, so the log reads
 * as a trace of the purchase flow, and the tests assert on these lines. It also carries the
 * controller reference that ListenerDefaults sets, the test-build product list read from
 * resources, the current scene name, and a network check that can show a toast.
 */
package com.ralverex.bigfish;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.ralverex.FriendsApplication;
import com.ralverex.R;

import controller.PurchaseControllerApi;
import logging.Logger;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Java end of the bridge to the game's native side, which is not part of this project. It keeps
 * what the controller tells the game and logs each call with what it then holds.
 */
public class BigFishNativeBridge {
    private static final Logger logger = Logger.getLogger("BigFishNativeBridge");
    /**
     * The instance has no state of its own; everything lives in statics, so the instance methods
     * and the static ones see the same values.
     */
    private static final BigFishNativeBridge instance = new BigFishNativeBridge();

    private static PurchaseControllerApi purchaseController;
    /**
     * These start empty, so getters and isConsumable work before loadProductList. The
     * Arrays.asList() list is fixed-size and is only ever replaced, never added to.
     */
    private static String currentSceneName = "";
    private static String[] productIds = new String[0];
    private static List<String> consumableIds = Arrays.asList();
    /**
     * LinkedHashSet keeps the order in which products were first reported and drops repeats.
     * Nothing here removes entries, so the set lasts for the whole process.
     */
    private static final Set<String> availableProducts = new LinkedHashSet<>();
    /**
     * This is what nativeIsPurchased returns. Only notifyPurchaseSucceeded sets it, and only
     * notifyPurchaseFailed with ACTION_REVOKE_PURCHASE clears it.
     */
    private static boolean purchased;
    private static boolean purchaseInProgress;
    private static boolean purchasePending;
    private static boolean loading;

    public static BigFishNativeBridge getInstance() {
        return instance;
    }

    /** The controller that the game's calls reach. */
    public static PurchaseControllerApi getPurchaseController() {
        return purchaseController;
    }

    public static void setPurchaseController(PurchaseControllerApi controller) {
        purchaseController = controller;
    }

    public String getCurrentSceneName() {
        return currentSceneName;
    }

    /** Called by the game when its scene changes. */
    public static void setCurrentSceneName(String sceneName) {
        currentSceneName = sceneName;
    }

    /**
     * The toast appears only when offline and showMessage is true; the returned value is the same
     * either way.
     */
    public boolean checkForInternetConnection(boolean showMessage) {
        boolean connected = IsInternetConnectionPresent();
        if (!connected && showMessage) {
            Toast.makeText(FriendsApplication.getContext(), R.string.no_internet, Toast.LENGTH_LONG).show();
        }
        return connected;
    }

    public static boolean IsInternetConnectionPresent() {
        ConnectivityManager connectivityManager = (ConnectivityManager) FriendsApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no network, which counts as offline, as
        // does a network that is present but not connected.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Reads the game's product list for test builds from the app's resources. */
    public static void loadProductList() {
        Resources resources = FriendsApplication.getContext().getResources();
        // Both lists are replaced, and getProductIds hands out this same array without copying it.
        productIds = resources.getStringArray(R.array.product_ids);
        consumableIds = Arrays.asList(resources.getStringArray(R.array.consumable_ids));
        log("loadProductList " + Arrays.toString(productIds));
    }

    public static String[] getProductIds() {
        return productIds;
    }

    public static boolean isConsumable(String productId) {
        return consumableIds.contains(productId);
    }

    public static void onProductAvailable(String productId) {
        availableProducts.add(productId);
        log("onProductAvailable " + productId);
    }

    public static void showLoading(boolean isLoading) {
        loading = isLoading;
        log("showLoading " + isLoading);
    }

    public static void setPurchaseInProgress(boolean inProgress) {
        purchaseInProgress = inProgress;
        log("setPurchaseInProgress " + inProgress);
    }

    public static void setPurchasePending(boolean pending) {
        purchasePending = pending;
        log("setPurchasePending " + pending);
    }

    public static void notifyPurchaseSucceeded(String message) {
        purchased = true;
        log("notifyPurchaseSucceeded " + message);
    }

    /** "ACTION_REVOKE_PURCHASE" takes the purchase back. */
    public static void notifyPurchaseFailed(String args) {
        // Any other argument, including null, leaves purchased unchanged and is only logged. The
        // test setup calls this with the revoke action to reset ownership between tests.
        if ("ACTION_REVOKE_PURCHASE".equals(args)) {
            purchased = false;
        }
        log("notifyPurchaseFailed " + args);
    }

    /** The result of a purchase or restore in test builds. */
    public static void notifyPurchaseResult(String productId, boolean isSuccess, String otherInfo, String orderId) {
        log("notifyPurchaseResult " + productId + " " + isSuccess + " " + otherInfo + " " + orderId);
    }

    public static boolean nativeIsPurchased() {
        return purchased;
    }

    private static void log(String call) {
        // An empty call text leaves two spaces before the bracket, as in "notifyPurchaseFailed
        // [purchased=false, ...", which startConnectsAndRestoresSilently looks for.
        logger.info(call + " [purchased=" + purchased + ", inProgress=" + purchaseInProgress
                + ", pending=" + purchasePending + ", loading=" + loading + ", available=" + availableProducts + "]");
    }
}
