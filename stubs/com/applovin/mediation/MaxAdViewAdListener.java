// Stand-in for the AppLovin MAX SDK (no ad network can be reached here): the SDK never initialises and no ad is filled.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
