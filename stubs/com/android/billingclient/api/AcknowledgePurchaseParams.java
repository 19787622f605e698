// Stand-in for Google Play Billing (no store can be reached here): it answers unpaid. The connection
// sets up, no product is sold and nothing is owned.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    String mToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final AcknowledgePurchaseParams mParams = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String token) {
            mParams.mToken = token;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return mParams;
        }
    }
}
