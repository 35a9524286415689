/*
 * Registers a controller with BigFishNativeBridge, replacing any controller set before, so the
 * last call wins.
 */
package store;

import com.ralverex.bigfish.BigFishNativeBridge;

import controller.PurchaseControllerApi;

public final class ListenerDefaults {
    private ListenerDefaults() {
    }

    /** Hands the controller to the bridge, where the game's calls reach it. */
    public static void attachListener(PurchaseControllerApi api) {
        BigFishNativeBridge.setPurchaseController(api);
    }
}
