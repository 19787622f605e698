// Stand-in for the AppLovin MAX SDK (no ad network can be reached here): the SDK never initialises and no ad is filled.
package com.applovin.mediation;

import android.content.Context;

public enum MaxAdFormat {
    BANNER;

    public Size getAdaptiveSize(Context context) {
        return new Size(50);
    }

    public static class Size {
        private final int mHeight;

        Size(int height) {
            mHeight = height;
        }

        public int getHeight() {
            return mHeight;
        }
    }
}
