// Stand-in for the Facebook Audience Network SDK (no ad network can be reached here): no ad is ever filled.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
