// Stand-in for the AppLovin MAX SDK (no ad network can be reached here): the SDK never initialises and no ad is filled.
package com.applovin.mediation;

public class MaxError {
    private final String mMessage;

    public MaxError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getMediatedNetworkErrorMessage() {
        return "";
    }
}
