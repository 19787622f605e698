// Stand-in for the Google User Messaging Platform (consent) SDK: no consent is ever gathered here, so ads may not be requested.
package com.google.android.ump;

public interface ConsentInformation {
    boolean canRequestAds();
}
