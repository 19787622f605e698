// Stand-in for the Facebook Audience Network SDK (no ad network can be reached here): no ad is ever filled.
package com.facebook.ads;

public class AdError {
    private final String mMessage;

    public AdError(String message) {
        mMessage = message;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
