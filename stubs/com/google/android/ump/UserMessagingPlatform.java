// Stand-in for the Google User Messaging Platform (consent) SDK: no consent is ever gathered here, so ads may not be requested.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform {
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public boolean canRequestAds() {
                return false;
            }
        };
    }
}
