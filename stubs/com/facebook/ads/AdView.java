// Stand-in for the Facebook Audience Network SDK (no ad network can be reached here): no ad is ever filled.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A plain view; a load reports the error "No fill" through the config's listener. */
public class AdView extends View implements Ad {

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(final AdViewLoadConfig config) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (config.mListener != null)
                    config.mListener.onError(AdView.this, new AdError("No fill"));
            }
        });
    }

    public void destroy() {
    }

    public static class AdViewLoadConfig {
        AdListener mListener;
    }

    public static class AdViewLoadConfigBuilder {
        private final AdViewLoadConfig mConfig = new AdViewLoadConfig();

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            mConfig.mListener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return mConfig;
        }
    }
}
