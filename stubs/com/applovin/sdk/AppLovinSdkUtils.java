// Stand-in for the AppLovin MAX SDK (no ad network can be reached here): the SDK never initialises and no ad is filled.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
