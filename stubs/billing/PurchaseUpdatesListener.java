/* Stand-in for Google Play Billing's listener of the outcome of billing flows. */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseUpdatesListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
