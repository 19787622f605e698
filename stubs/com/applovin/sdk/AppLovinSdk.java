// Stand-in for the AppLovin MAX SDK (no ad network can be reached here): the SDK never initialises and no ad is filled.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static final AppLovinSdk INSTANCE = new AppLovinSdk();

    public static AppLovinSdk getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return false;
    }
}
