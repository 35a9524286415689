/* Stand-in for Google Play Billing's query of the purchases the user owns. */
package billing;

public class PurchaseQuery {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /** The product type; the store sells in-app products only. */
        public Builder setType(String type) {
            // The type is ignored here, whereas the billing library's QueryPurchasesParams builder
            // keeps the product type, and that type selects which purchases the query returns.
            return this;
        }

        public PurchaseQuery build() {
            return new PurchaseQuery();
        }
    }
}
