// Stand-in for the Google Mobile Ads SDK (no ad network can be reached here): no ad is ever filled.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
