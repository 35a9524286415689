/*
 * Gives the fixed store name "GooglePlay" for every controller; the api argument is not read.
 */
package controller;

public final class PurchaseControllerDefaults {
    private PurchaseControllerDefaults() {
    }

    public static String getStoreName(PurchaseControllerApi api) {
        return "GooglePlay";
    }
}
