// Stand-in for Google Play Billing (no store can be reached here): it answers unpaid. The connection
// sets up, no product is sold and nothing is owned.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
