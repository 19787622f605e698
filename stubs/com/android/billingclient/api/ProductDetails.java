// Stand-in for Google Play Billing (no store can be reached here): it answers unpaid. The connection
// sets up, no product is sold and nothing is owned.
package com.android.billingclient.api;

public abstract class ProductDetails {
    public abstract String getProductId();

    public abstract OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails();

    public abstract static class OneTimePurchaseOfferDetails {
        public abstract String getFormattedPrice();
    }
}
