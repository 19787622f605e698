// Stand-in for Google Play Billing (no store can be reached here): it answers unpaid. The connection
// sets up, no product is sold and nothing is owned.
package com.android.billingclient.api;

public class ConsumeParams {
    String mToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String token) {
            mParams.mToken = token;
            return this;
        }

        public ConsumeParams build() {
            return mParams;
        }
    }
}
