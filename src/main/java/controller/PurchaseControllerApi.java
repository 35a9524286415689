/*
 * Separates the activity, the bridge and the tests from the concrete controller. The activity
 * calls the lifecycle methods, and the game reaches the rest through the controller held by
 * BigFishNativeBridge.
 */
package controller;

import android.content.Intent;
import android.os.Bundle;

/**
 * What the activity and the game call on a purchase controller.
 */
public interface PurchaseControllerApi {
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void attachListener();

    void markReady();

    void unlockAll();

    void startPurchase(String productId);

    void onPurchasePressed(String productId);

    /**
     * PurchaseControllerTest expects a manual restore that finds nothing to track
     * RESTORE_FAILED_RESTORE_EMPTY and revoke the unlock.
     */
    void restorePurchases(boolean isManual);

    void restoreOnStartup();

    void reconnect();

    void setStep(int newStep);

    void reportCustomEvent(String customevent, String paramname);

    String getStoreName();

    /**
     * Type 1 gives the title, 2 the description and 3 the price; "" for an unknown product.
     */
    String getProductInfo(String productId, int productInfoType);
}
