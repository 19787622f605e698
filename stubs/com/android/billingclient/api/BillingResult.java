// Stand-in for Google Play Billing (no store can be reached here): it answers unpaid. The connection
// sets up, no product is sold and nothing is owned.
package com.android.billingclient.api;

public class BillingResult {
    private final int mResponseCode;

    BillingResult(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
