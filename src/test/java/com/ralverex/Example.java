/*
 * Runs the full host setup under Robolectric. It builds the activity so the controller is created
 * and reachable from BigFishNativeBridge, then puts the device online and stocks one product. It
 * reads that product's title, description and price the way the game does, then unlocks and
 * restores, with the whole log printed to standard output.
 */
package com.ralverex;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.ralverex.bigfish.BigFishNativeBridge;

import controller.PurchaseControllerApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The example: does the host's part and no more, then calls the controller as the game does.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // android.util.Log output goes to the console, so every call the controller and bridge
        // make can be followed.
        ShadowLog.stream = System.out;
        // setup drives the activity through create, start and resume, so the controller's
        // lifecycle calls have all run before anything below.
        Robolectric.buildActivity(FriendsActivity.class).setup();

        ConnectivityManager connectivityManager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network makes IsInternetConnectionPresent true for the calls that
        // follow.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // STOCK is the catalogue, keyed by product id. The JSON gives a price of "$4.99" and
        // 4990000 micros in USD.
        BillingClient.STOCK.put("com.ralverex.ceunlock", new SkuDetails("{\"productId\":\"com.ralverex.ceunlock\","
                + "\"type\":\"inapp\",\"title\":\"Unlock all\",\"description\":\"Every chapter of the game\","
                + "\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}"));

        PurchaseControllerApi controller = BigFishNativeBridge.getPurchaseController();
        // Types 1, 2 and 3 ask for the title, the description and the price.
        for (int type = 1; type <= 3; type++) {
            System.out.println("getProductInfo(com.ralverex.ceunlock, " + type + ") = \""
                    + controller.getProductInfo("com.ralverex.ceunlock", type) + "\"");
        }
        controller.unlockAll();
        controller.restorePurchases(true);
    }
}
