/*
 * Holds only a callback type that receives a billing result and a message; the class itself cannot
 * be instantiated.
 */
package util;

import com.android.billingclient.api.BillingResult;

public final class BillingCallbacks {
    private BillingCallbacks() {
    }

    public interface ResultCallback {
        void onResult(BillingResult billingResult, String message);
    }
}
