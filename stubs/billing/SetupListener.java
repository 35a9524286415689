/* Stand-in for Google Play Billing's listener of the connection to the store. */
package billing;

import com.android.billingclient.api.BillingResult;

public interface SetupListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onDisconnected();
}
