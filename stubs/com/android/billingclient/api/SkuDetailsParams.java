/* Stand-in for Google Play Billing's SkuDetailsParams: the SKUs to query. */
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;

    private SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus;

        public Builder b(List<String> skus) {
            this.skus = skus;
            return this;
        }

        /** The product type; the store sells in-app products only. */
        public Builder c(String type) {
            // Drops the type, which the library keeps and requires before building.
            return this;
        }

        public SkuDetailsParams a() {
            return new SkuDetailsParams(skus);
        }
    }
}
