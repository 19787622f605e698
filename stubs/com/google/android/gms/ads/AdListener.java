// Stand-in for the Google Mobile Ads SDK (no ad network can be reached here): no ad is ever filled.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }
}
