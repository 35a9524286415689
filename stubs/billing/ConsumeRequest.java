/* Stand-in for Google Play Billing's request to consume a purchase, named by its token. */
package billing;

public class ConsumeRequest {
    private final String token;

    private ConsumeRequest(String token) {
        this.token = token;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getToken() {
        return token;
    }

    public static class Builder {
        private String token;

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * build accepts a missing token here, whereas the billing library's ConsumeParams builder
         * throws IllegalArgumentException when no purchase token is set.
         */
        public ConsumeRequest build() {
            return new ConsumeRequest(token);
        }
    }
}
