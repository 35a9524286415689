/* Stand-in for Google Play Billing's BillingFlowParams: the product a billing flow sells. */
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Drops the product, which the library keeps for the flow.
         */
        public Builder b(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }
}
