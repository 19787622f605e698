/*
 * Serves as the common activity base that fills an ad holder with a banner, runs an interstitial
 * cycle and applies window insets for its subclasses. Banners start as an in-house placeholder
 * inflated into the holder, then try AdMob, Facebook and AppLovin in turn, each step gated by
 * click time, daily load counts and consent, with failures falling through to the next network.
 * Interstitials are requested by request code, loaded from AdMob with AppLovin as fallback, and
 * shown after a one-second progress dialog once at least a minute has passed since the last show.
 * Ad counters, flags and banner heights live in the "notebooks" SharedPreferences, and an
 * "admobinit" flag rides along in saved state and launch intents.
 */
package com.cyveno.notebooks;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.safedk.android.utils.Logger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseActivity extends AppCompatActivity {

    /**
     * Network names double as SharedPreferences key prefixes, e.g. "fb" gives "fb_lastClick",
     * "fb_day" and "fb_adcount".
     */
    public static final String ADMOB = "admob";
    public static final String FB = "fb";
    /**
     * Key under which the AdMob interstitial's show time is stored when it goes full screen.
     */
    public static final String LAST_ADMOB_INTER = "last_admob_inter";
    /**
     * Opened in onCreate from the private "notebooks" file; every counter, flag and stored banner
     * height in this class goes through it, and writes use commit so they land before the call
     * returns.
     */
    SharedPreferences mSP;
    AdView mAdmobAdView;
    com.facebook.ads.AdView mFBAdView;
    MaxInterstitialAd mMaxInterstitialAd;
    ProgressDialog mProgressDialog;
    MaxAdView mMaxAdView;
    View mInHouseAd;
    boolean mCancelable = true;
    /**
     * True from onPause or state saving until onResume; the showError methods check it and skip
     * showing a dialog while it is set.
     */
    public boolean mDestroyed = false;
    /**
     * Minimum time between interstitials: 1000 * 60 * 1 = 60,000 ms, compared against the static
     * mLastInterstitialShown.
     */
    long INTERSTITIAL_GAP = 1000 * 60 * 1;
    int mMopubAdType = 0;

    /**
     * Set when an AdMob interstitial load starts and cleared when an AdMob or AppLovin
     * interstitial loads or AppLovin fails; while set, loadInterstitialBase starts no new load.
     */
    boolean mInterstitialInQueue = false;
    /**
     * mIapComplete is read from "iap_complete" and turns off banners and interstitial loading;
     * mConfigChange marks an AdMob reload caused by a configuration change so that load is not
     * counted.
     */
    public boolean mIapComplete = false, mConfigChange = false;
    /**
     * Carried between activities: read from saved state or the launch intent's "admobinit" extra
     * in onCreate and written back in onSaveInstanceState, startActivity and
     * startActivityForResult.
     */
    public final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Created with the constructing thread's looper; used to delay the interstitial show and
     * cleared in onDestroy.
     */
    Handler mHandler = new Handler();
    /**
     * Set by setAdHolder; the banner load listeners swap their views into this container.
     */
    private ViewGroup mAdHolder;
    /**
     * Request codes that already started an interstitial load; nothing in this class removes them,
     * so a code starts no second load for the life of this instance.
     */
    ArrayList<Integer> mInterstitialQueue = new ArrayList<>();

    /**
     * Consent state from the User Messaging Platform; canRequestAds gates AdMob banners and every
     * interstitial load.
     */
    ConsentInformation consentInformation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setAdHolder and loadInterstitialBase call canRequestAds on this field without a null
        // check, so it has to be assigned before either can run.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        super.onCreate(savedInstanceState);

        mSP = getSharedPreferences("notebooks", Context.MODE_PRIVATE);
        mIapComplete = mSP.getBoolean("iap_complete", false);
        // Utils.LOG_ENABLED is static, so this preference switches logging for the whole process,
        // not only this activity.
        Utils.LOG_ENABLED = mSP.getBoolean("log_enabled", false);

        // Saved state wins over the intent extra; when neither holds "admobinit" the flag stays
        // false.
        if (savedInstanceState != null) {
            isMobileAdsInitializeCalled.set(savedInstanceState.getBoolean("admobinit", false));
        } else if (getIntent().hasExtra("admobinit")) {
            isMobileAdsInitializeCalled.set(getIntent().getBooleanExtra("admobinit", false));
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every launch from this activity carries the flag so the next activity starts with the
        // same value.
        intent.putExtra("admobinit", isMobileAdsInitializeCalled.get());
        // Goes through the static helper, which ends in superStartActivity; calling startActivity
        // here again would recurse.
        safedk_AppCompatActivity_startActivity(this, intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra("admobinit", isMobileAdsInitializeCalled.get());
        safedk_AppCompatActivity_startActivityForResult(this, intent, requestCode);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated, where it takes precedence over the
        // intent extra.
        outState.putBoolean("admobinit", isMobileAdsInitializeCalled.get());
    }

    @Override
    public void setContentView(int layoutResID) {
        // After inflating, wires optional common views: a view with id back finishes the activity,
        // and a toolbar with id toolbar becomes the action bar with the up arrow shown. Layouts
        // without these ids are left alone.
        super.setContentView(layoutResID);
        Utils.log("-----------> setcontentview parent");

        View back = findViewById(R.id.back);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // getSupportActionBar returns the toolbar's action bar right after
            // setSupportActionBar, so no null check is needed here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Marks the next AdMob load as a reload so onAdLoaded skips incrementAdCount once.
        mConfigChange = true;

        // An AdMob banner is rebuilt because its adaptive size depends on the screen width, and
        // the destroyed view stays in the holder until the new one loads; without one only the
        // in-house placeholder height is refreshed for the new orientation.
        if (mAdmobAdView != null) {
            mAdmobAdView.destroy();
            loadAdmob();
        } else {
            setInhouseBannerHeight();
        }
    }

    /**
     * Converts dp to pixels rounded to the nearest pixel: 50 dp at density 2.75 gives 50 * 2.75 +
     * 0.5 = 138.
     */
    public int dip2px(float dipValue) {
        float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * Sizes the in-house placeholder to the banner height stored for the current orientation,
     * falling back to 50 dp when loadAdmob has not stored one yet. setAdHolder calls it after
     * adding the view, because an inflated view without a parent has no layout params and would be
     * skipped.
     */
    public void setInhouseBannerHeight() {
        int bHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            bHeight = mSP.getInt("banner_height_portrait", 50);
        else
            bHeight = mSP.getInt("banner_height_landscape", 50);

        if (mInHouseAd != null) {
            ViewGroup.LayoutParams pars = mInHouseAd.getLayoutParams();
            if (pars != null) {
                pars.height = dip2px(bHeight);
                mInHouseAd.setLayoutParams(pars);
            }
        }
    }

    /**
     * The holder is remembered even when ads are off, so showBanner and hideAd still act on it.
     */
    public void setAdHolder(ViewGroup adHolder) {

        this.mAdHolder = adHolder;

        if (adHolder != null && !mIapComplete) {
            adHolder.removeAllViews();
            // Keeps at least 50 dp of height while the placeholder and network banners swap in.
            adHolder.setMinimumHeight(dip2px(50));
            adHolder.addView(loadDummyAd());
            adHolder.setVisibility(View.VISIBLE);
            setInhouseBannerHeight();
            onAdLoadedBase();

            // Picks the first network: AdMob when its last click is over five minutes old and
            // consent allows requests, else Facebook when its two-hour click gap and daily cap
            // allow, else AppLovin. Each later failure continues down the same order from the
            // listeners.
            if (canLoadBanner(ADMOB) && consentInformation.canRequestAds())
                loadAdmob();
            else if (canLoadBanner(FB)) loadFacebook();
            else loadApplovinBanner();
        } else {
            // After a purchase (mIapComplete) the holder is hidden entirely.
            if (adHolder != null)
                adHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Each showError variant fills an ErrorDialog's fields and shows it through the platform
     * fragment manager unless mDestroyed is set, in which case the dialog is dropped rather than
     * queued. This one uses the default positive text and no title or negative button.
     */
    public void showError(String message, DialogInterface.OnClickListener clickListener) {
        ErrorDialog err = new ErrorDialog();
        err.mMessage = message;
        err.mActivity = new WeakReference<>(BaseActivity.this);
        err.mClickListener = clickListener;
        if (!mDestroyed)
            err.show(getFragmentManager(), "");
    }

    /**
     * Applies cancelable both to the fragment and, through mCancelable, to the AlertDialog
     * builder.
     */
    public void showError(String message, DialogInterface.OnClickListener clickListener, boolean cancelable) {
        ErrorDialog err = new ErrorDialog();
        err.mMessage = message;
        err.mCancelable = cancelable;
        err.mActivity = new WeakReference<>(BaseActivity.this);
        err.mClickListener = clickListener;
        err.setCancelable(cancelable);
        if (!mDestroyed)
            err.show(getFragmentManager(), "");
    }

    /**
     * Same as the first variant with custom positive button text.
     */
    public void showError(String message, String posText, DialogInterface.OnClickListener clickListener) {
        ErrorDialog err = new ErrorDialog();
        err.mMessage = message;
        err.mPosText = posText;
        err.mActivity = new WeakReference<>(BaseActivity.this);
        err.mClickListener = clickListener;
        if (!mDestroyed)
            err.show(getFragmentManager(), "");
    }

    /**
     * Full variant: title and negative button appear only when their texts are non-empty.
     */
    public void showError(String title, String message, String posText, DialogInterface.OnClickListener posClickListener, String negText, DialogInterface.OnClickListener negClickListener) {
        ErrorDialog err = new ErrorDialog();
        err.mMessage = message;
        err.mTitle = title;
        err.mActivity = new WeakReference<>(BaseActivity.this);
        err.mClickListener = posClickListener;
        err.mPosText = posText;
        err.mNegText = negText;
        err.mNegClickListener = negClickListener;
        if (!mDestroyed)
            err.show(getFragmentManager(), "");
    }

    /**
     * Dialog whose content comes from fields the caller sets before show; they are plain fields,
     * so a fragment recreated by the framework has them unset and onCreateDialog falls back to the
     * default dialog.
     */
    public static class ErrorDialog extends DialogFragment {

        String mMessage, mTitle, mPosText, mNegText;
        /**
         * Weak so the fragment does not keep a finished activity alive; an empty reference also
         * leads to the default dialog.
         */
        WeakReference<BaseActivity> mActivity;
        DialogInterface.OnClickListener mClickListener = null, mNegClickListener = null;
        boolean mCancelable = true;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            if (mActivity != null) {
                BaseActivity parentActivity = mActivity.get();
                if (parentActivity != null) {
                    // Empty or null positive text becomes the platform "OK" string, so every
                    // dialog built here has at least one button.
                    if (TextUtils.isEmpty(mPosText))
                        mPosText = getString(android.R.string.ok);
                    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(parentActivity);
                    builder.setMessage(mMessage).setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(mCancelable)
                            .setPositiveButton(mPosText, mClickListener);
                    if (!TextUtils.isEmpty(mTitle))
                        builder.setTitle(mTitle);
                    if (!TextUtils.isEmpty(mNegText))
                        builder.setNegativeButton(mNegText, mNegClickListener);
                    return builder.create();
                } else
                    return super.onCreateDialog(savedInstanceState);
            } else {
                return super.onCreateDialog(savedInstanceState);
            }
        }
    }

    @Override
    protected void onPause() {
        // Marked before super so dialogs requested from here on are skipped; the AdMob banner
        // pauses and AppLovin auto-refresh stops until onResume.
        mDestroyed = true;
        if (mAdmobAdView != null) mAdmobAdView.pause();
        if (mMaxAdView != null) mMaxAdView.stopAutoRefresh();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // A fragment shown after state is saved cannot be committed, so showError is blocked from
        // here as well.
        mDestroyed = true;
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onResume() {
        // Lifts the dialog block and restarts the banner activity paused in onPause.
        mDestroyed = false;
        if (mAdmobAdView != null) mAdmobAdView.resume();
        if (mMaxAdView != null) mMaxAdView.startAutoRefresh();
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // Releases every ad object this activity created; each may still be null if that network
        // was never tried.
        if (mAdmobAdView != null)
            mAdmobAdView.destroy();

        if (mFBAdView != null)
            mFBAdView.destroy();

        if (mMaxAdView != null) {
            mMaxAdView.destroy();
        }

        if (mMaxInterstitialAd != null)
            mMaxInterstitialAd.destroy();

        // The delayed interstitial alert is dropped with the activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Empty hook run when the placeholder goes in and when an AdMob or Facebook banner lands;
     * subclasses can override it.
     */
    public void onAdLoadedBase() {

    }

    /**
     * Decides from a network's stored click time and today's load count whether it may load a
     * banner. Facebook needs more than 7,200,000 ms (two hours) since its last click and fewer
     * than 10 loads today; any other name needs only more than 300,000 ms (five minutes), and its
     * count is logged but not checked. With no click stored the time is 0, so the gap test passes.
     * Example: an AdMob click three minutes ago gives 180,000 < 300,000 and returns false.
     */
    boolean canLoadBanner(String networkName) {
        long lastAdClicked = getAdClickTime(networkName);
        // getAdShowCount resets the stored day and count when the day has changed, so this read
        // can write preferences.
        int adCount = getAdShowCount(networkName);
        long currentTime = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();

        // The formatting only feeds the log; a failure is printed and does not affect the result.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:s dd:MM:y");
            Utils.log("current time... " + sdf.format(cal.getTime()));
            cal.setTimeInMillis(lastAdClicked);
            Utils.log(networkName + " ad clicked on... " + sdf.format(cal.getTime()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean canLoad = true;
        if (FB.equals(networkName))
            canLoad = (currentTime - lastAdClicked > 1000 * 60 * 60 * 2) && (adCount < 10);
        else canLoad = (currentTime - lastAdClicked) > 1000 * 60 * 5;

        Utils.log("Netowrk : " + networkName + " CanLoad : " + canLoad + " count : " + adCount);

        return canLoad;
    }

    /**
     * Called from the click listeners; the stored time makes canLoadBanner skip this network until
     * its gap passes.
     */
    void markAdClickTime(String networkName) {
        mSP.edit().putLong(networkName + "_lastClick", System.currentTimeMillis()).commit();
    }

    long getAdClickTime(String networkName) {
        return mSP.getLong(networkName + "_lastClick", 0);
    }

    /**
     * Counts loads per day, comparing only the day-of-year number. On a new day the stored day is
     * replaced and the count restarts at 1; otherwise the stored count goes up by one. Example:
     * with "fb_adcount" at 9, the next Facebook load stores 10 and canLoadBanner(FB) returns false
     * for the rest of that day.
     */
    private int incrementAdCount(String networkName) {
        int day = mSP.getInt(networkName + "_day", -1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        if (currentDay != day) {
            mSP.edit().putInt(networkName + "_day", currentDay).commit();
            mSP.edit().putInt(networkName + "_adcount", 1).commit();
            return 1;
        }

        int adCount = mSP.getInt(networkName + "_adcount", 0) + 1;
        mSP.edit().putInt(networkName + "_adcount", adCount).commit();
        return adCount;
    }

    /**
     * Same day check as incrementAdCount without counting: a new day stores the day and a zero
     * count and returns 0.
     */
    public int getAdShowCount(String networkName) {
        int day = mSP.getInt(networkName + "_day", -1);
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        if (currentDay != day) {
            mSP.edit().putInt(networkName + "_day", currentDay).commit();
            mSP.edit().putInt(networkName + "_adcount", 0).commit();
            return 0;
        }

        return mSP.getInt(networkName + "_adcount", 0);
    }

    public void showProgress(String message) {
        showProgress(message, false);
    }

    /**
     * One ProgressDialog is created lazily and reused, so repeated calls update its message and
     * cancelability rather than stacking dialogs.
     */
    public void showProgress(String message, boolean cancelable) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * Does nothing if showProgress never ran.
     */
    public void hideProgress() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    void loadMopub() {
    }

    /**
     * Builds a new AdMob banner sized to the screen width. The height for the current orientation
     * is saved only if none is stored yet, so the in-house placeholder matches the first AdMob
     * size seen per orientation.
     */
    void loadAdmob() {
        mAdmobAdView = new AdView(this);
        final AdRequest adRequest = new AdRequest.Builder().build();
        mAdmobAdView.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");

        AdSize adSize = getAdSize();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!mSP.contains("banner_height_portrait"))
                mSP.edit().putInt("banner_height_portrait", adSize.getHeight()).commit();
        } else {
            if (!mSP.contains("banner_height_landscape"))
                mSP.edit().putInt("banner_height_landscape", adSize.getHeight()).commit();
        }
        mAdmobAdView.setAdSize(adSize);
        mAdmobAdView.loadAd(adRequest);

        mAdmobAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Utils.log("Admob loaded...");
                // The new view replaces whatever the holder shows, placeholder or earlier banner;
                // with no holder the load is still counted.
                if (mAdHolder != null) {
                    mAdHolder.removeAllViews();
                    mAdHolder.addView(mAdmobAdView);
                    onAdLoadedBase();
                }

                // A reload after a configuration change consumes the flag instead of counting
                // toward the daily total.
                if (mConfigChange)
                    mConfigChange = false;
                else
                    incrementAdCount(ADMOB);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Utils.log("Admob ad failed : " + loadAdError.getMessage());
                // Failure continues the order: Facebook if its click gap and daily cap allow,
                // AppLovin otherwise.
                if (canLoadBanner(FB)) loadFacebook();
                else loadApplovinBanner();
            }

            @Override
            public void onAdClicked() {
                Utils.log("Admob clicked");
                // Both a click and an opened ad record the click time, starting the five-minute
                // pause for AdMob banners.
                markAdClickTime(ADMOB);
                super.onAdClicked();
            }

            @Override
            public void onAdOpened() {
                Utils.log("Admob opened");
                markAdClickTime(ADMOB);
                super.onAdOpened();
            }
        });
    }

    /**
     * Width in dp = pixel width / density, truncated: 1080 px at density 2.625 gives 411 dp, from
     * which the SDK picks the anchored adaptive height for the current orientation.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds a fixed 50 dp Facebook banner; errors fall to AppLovin, loads count toward the daily
     * cap of 10 and clicks start the two-hour pause.
     */
    void loadFacebook() {

        mFBAdView = new com.facebook.ads.AdView(this, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        com.facebook.ads.AdListener listener = new com.facebook.ads.AdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                Utils.log("FaceBook banner error...");
                loadApplovinBanner();
            }

            @Override
            public void onAdLoaded(Ad ad) {

                Utils.log("FaceBook loaded...");
                incrementAdCount(FB);

                if (mAdHolder != null) {
                    mAdHolder.removeAllViews();
                    mAdHolder.addView(mFBAdView);
                }

                // Unlike the AdMob path, the hook runs even when no holder is set.
                onAdLoadedBase();
            }

            @Override
            public void onAdClicked(Ad ad) {
                markAdClickTime(FB);
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        };
        com.facebook.ads.AdView.AdViewLoadConfig loadAdConfig = mFBAdView.buildLoadAdConfig().withAdListener(listener).build();
        mFBAdView.loadAd(loadAdConfig);
    }

    /**
     * Last step in the banner order. Any earlier AppLovin view is destroyed first, the new one
     * gets the SDK's adaptive banner height, and it loads only if the AppLovin SDK is already
     * initialized; otherwise it is created but nothing is requested. Load failures are only
     * logged, so the holder keeps what it showed before.
     */
    void loadApplovinBanner() {
        Utils.log("Requesting applovin banner...");
        if (mMaxAdView != null)
            mMaxAdView.destroy();
        mMaxAdView = new MaxAdView("YOUR_APPLOVIN_BANNER_AD_UNIT_ID", this);

        mMaxAdView.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {

            }

            @Override
            public void onAdCollapsed(MaxAd ad) {

            }

            @Override
            public void onAdLoaded(MaxAd ad) {
                Utils.log("Max ad loaded");
                // The loaded view replaces the holder's contents.
                mAdHolder.removeAllViews();
                mAdHolder.addView(mMaxAdView);
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {

            }

            @Override
            public void onAdClicked(MaxAd ad) {
                Utils.log("Max ad failed ");
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Utils.log("Max ad failed " + error.getMediatedNetworkErrorMessage() + " - " + error.getMessage());
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Utils.log("Max ad onAdDisplayFailed");
            }
        });

        // The adaptive height comes in dp and is converted so the FrameLayout params get pixels.
        int anchoredAdaptiveAdHeightDp = MaxAdFormat.BANNER.getAdaptiveSize(this).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(this, anchoredAdaptiveAdHeightDp);
        mMaxAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));

        mMaxAdView.setExtraParameter("adaptive_banner", "true");
        mMaxAdView.setBackgroundColor(Color.DKGRAY);

        if (AppLovinSdk.getInstance(this).isInitialized())
            mMaxAdView.loadAd();
    }

    /**
     * Inflates the in-house banner without a parent, so it has no layout params until setAdHolder
     * adds it; a tap opens a store listing through launchMoney. Each call replaces mInHouseAd.
     */
    private View loadDummyAd() {
        mInHouseAd = getLayoutInflater().inflate(R.layout.dummy_banner_ad, null);

        mInHouseAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMoney();
            }
        });

        return mInHouseAd;
    }

    /**
     * hideAd uses INVISIBLE, which keeps the holder's space in the layout, unlike the GONE used
     * after a purchase.
     */
    public void showBanner() {
        if (mAdHolder != null) {
            mAdHolder.setVisibility(View.VISIBLE);
        }
    }

    public void hideAd() {
        if (mAdHolder != null) {
            mAdHolder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens a store page with ACTION_VIEW through the overridden startActivity, so the "admobinit"
     * extra is attached; with no app to handle it the exception is printed and nothing else
     * happens.
     */
    private void launchMoney() {

        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=expense.tracker"));

        try {
            safedk_BaseActivity_startActivity(this, marketIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds a loaded AdMob interstitial until shown; it is cleared right after show, so each
     * loaded ad is shown at most once.
     */
    private InterstitialAd mAdmobInter;

    /**
     * A held AdMob ad counts as loaded without further checks; an AppLovin ad counts only when
     * isReady.
     */
    public boolean isInterstitialLoaded() {
        if (mAdmobInter != null)
            return true;
        if (mMaxInterstitialAd != null && mMaxInterstitialAd.isReady())
            return true;
        return false;
    }

    /**
     * Empty hook with no caller in this class; subclasses can override it.
     */
    public void interstitialClosed() {

    }

    /**
     * Shows the "Loading Ad" progress for 1000 ms, then hides it and shows whichever interstitial
     * is ready. Skipped entirely when less than INTERSTITIAL_GAP has passed since the last show; a
     * pending run is removed in onDestroy.
     */
    public void showInterstitialAlert() {

        if (System.currentTimeMillis() - mLastInterstitialShown > INTERSTITIAL_GAP) {

            showProgress("Loading Ad", false);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    showInterstital();
                }
            }, 1000);
        }
    }

    /**
     * Static, so the one-minute gap applies across all BaseActivity instances in the process, not
     * per activity.
     */
    static long mLastInterstitialShown = 0;

    /**
     * AdMob takes priority over AppLovin. The show time is recorded when show is called, not when
     * the ad closes. Returns false if neither is ready by the time the delayed run fires.
     */
    boolean showInterstital() {

        if (mAdmobInter != null) {
            mAdmobInter.show(this);
            mAdmobInter = null;
            mLastInterstitialShown = System.currentTimeMillis();
            return true;
        } else if (mMaxInterstitialAd != null && mMaxInterstitialAd.isReady()) {
            mMaxInterstitialAd.showAd();
            mLastInterstitialShown = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever an ad is ready, even if showInterstitialAlert then shows nothing
     * because the gap has not passed.
     */
    public boolean prepareInterstitialBase() {
        boolean canShow = false;
        if (mAdmobInter != null) {
            showInterstitialAlert();
            canShow = true;
        } else if (mMaxInterstitialAd != null && mMaxInterstitialAd.isReady()) {
            showInterstitialAlert();
            canShow = true;
        }
        Utils.log("PrepareInterstitialBase " + canShow);
        return canShow;
    }

    /**
     * Starts an interstitial load for a request code only when the one-minute gap has passed, the
     * code has not started a load before, no purchase is recorded, no load is pending and consent
     * allows requests. Constants.INTERSTITIAL_FAILED is reset even when the load is then skipped.
     * Example: loadInterstitialBase(5) twice starts one load; the second call only logs.
     */
    public void loadInterstitialBase(int requestCode) {

        if (System.currentTimeMillis() - mLastInterstitialShown > INTERSTITIAL_GAP) {
            if (!mInterstitialQueue.contains(requestCode)) {

                Utils.log("loadInterstitialBase\nPrevious Request in queue: " + mInterstitialInQueue +
                        "\nCan request : " + consentInformation.canRequestAds());

                Constants.INTERSTITIAL_FAILED = false;

                if (!mIapComplete && !mInterstitialInQueue && consentInformation.canRequestAds()) {
                    mInterstitialQueue.add(requestCode);
                    // The code is recorded even when an AdMob ad is already held, in which case no
                    // new load starts and the pending flag stays clear.
                    if (mAdmobInter == null) {
                        loadAdmobInterstitial();
                        mInterstitialInQueue = true;
                    }
                }
            } else
                Utils.log("Not loading interstitial for req code : " + requestCode);
        } else
            Utils.log("Interstitial loading delayed " + requestCode);
    }

    private void loadMoPubInterstitial() {

    }

    /**
     * A failure drops any held AdMob ad and moves to AppLovin, while mInterstitialInQueue stays
     * set until the AppLovin result clears it.
     */
    void loadAdmobInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        Utils.log("Loading Admob Interstitial...");

        InterstitialAd.load(this, "YOUR_ADMOB_INTERSTITIAL_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Utils.log("Admob interstitial failed to load");
                mAdmobInter = null;
                loadApplovinInterstitial();
            }

            @Override
            public void onAdLoaded(final InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                Utils.log("Admob interstitial loaded");

                // Clears the pending flag so loadInterstitialBase can start another load for a new
                // code.
                mInterstitialInQueue = false;
                mAdmobInter = interstitialAd;
                mAdmobInter.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        // Click time goes under the plain "lastClick" key, separate from the
                        // network-prefixed banner keys read by canLoadBanner.
                        mSP.edit().putLong("lastClick", System.currentTimeMillis()).commit();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                        // Stored under LAST_ADMOB_INTER; nothing in this class reads it back.
                        mSP.edit().putLong(LAST_ADMOB_INTER, System.currentTimeMillis()).commit();
                    }
                });
            }
        });
    }

    void loadApplovinInterstitial() {
        Utils.log("Loading Applovin Interstitial...");

        // A new MaxInterstitialAd is created per call, and the previous one destroyed. After that it
        // reloads itself when hidden or when display fails.
        if (mMaxInterstitialAd != null)
            mMaxInterstitialAd.destroy();
        mMaxInterstitialAd = new MaxInterstitialAd("YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID", this);

        mMaxInterstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                // showInterstital finds a ready AppLovin ad through isReady, so only the pending
                // flag needs clearing here.
                mInterstitialInQueue = false;
                Utils.log("Applovin inter loaded...");
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                Utils.log("Applovin ad displayed...");
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                Utils.log("Applovin ad hidden...");
                mMaxInterstitialAd.loadAd();
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                Utils.log("Applovin ad clicked...");
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Utils.log("Applovin inter failed");
                mInterstitialInQueue = false;
                // Set on every AppLovin interstitial failure, including reloads after hiding;
                // loadInterstitialBase resets it to false.
                Constants.INTERSTITIAL_FAILED = true;
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Utils.log("Applovin ad display failed...");
                mMaxInterstitialAd.loadAd();
            }
        });
        mMaxInterstitialAd.loadAd();
    }

    /**
     * Padding mode for the header.
     */
    public void addInset(View header, View buttonPanel) {
        addInset(header, 0, buttonPanel);
    }

    /**
     * Installs the same inset logic on both views, so whichever one receives window insets updates
     * both. The header gets the system-bar left, top and right as padding in mode 0, keeping its
     * bottom padding, or as margins in any other mode, keeping its bottom margin; the button
     * panel's bottom margin becomes the larger of the navigation-bar and keyboard insets. Example:
     * a 48 px navigation bar with an 800 px keyboard open gives an 800 px bottom margin.
     */
    public void addInset(View header, final int headerPaddingOrMargin, View buttonPanel) {

        // The random number only tags this call's log lines so a later "no view found" log can be
        // matched to it.
        double random = Math.random();
        Utils.log("Add inset called... " + random);

        if (header != null) {
            ViewCompat.setOnApplyWindowInsetsListener(header, (v, windowInsets) -> {

                // Get insets for system bars (status bar, navigation bar)
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                // Get insets for the keyboard
                Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

                int left = systemBars.left;
                int right = systemBars.right;
                int top = systemBars.top;
                int bottom = header.getPaddingBottom();

                if (headerPaddingOrMargin == 0)
                    header.setPadding(left, top, right, bottom);
                else {
                    // Margin mode requires the header's layout params to be MarginLayoutParams;
                    // the cast fails otherwise.
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
                    lp.setMargins(
                            left,
                            top,
                            right,
                            lp.bottomMargin
                    );
                    header.setLayoutParams(lp);
                }

                if (buttonPanel != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) buttonPanel.getLayoutParams();
                    layoutParams.setMargins(
                            layoutParams.leftMargin,  // Keep existing left margin
                            layoutParams.topMargin,   // Keep existing top margin
                            layoutParams.rightMargin, // Keep existing right margin
                            Math.max(systemBars.bottom, imeInsets.bottom) // Adjust bottom margin for insets
                    );
                    buttonPanel.setLayoutParams(layoutParams);
                }

                // The view's own inset handling still runs before the insets are reported as
                // consumed.
                v.onApplyWindowInsets(windowInsets.toWindowInsets());
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Same body as the header listener, with the header update guarded by a null check since
        // this listener can exist without a header.
        if (buttonPanel != null) {
            ViewCompat.setOnApplyWindowInsetsListener(buttonPanel, (v, windowInsets) -> {

                // Get insets for system bars (status bar, navigation bar)
                Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                // Get insets for the keyboard
                Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());

                if (header != null) {
                    int left = systemBars.left;
                    int right = systemBars.right;
                    int top = systemBars.top;
                    int bottom = header.getPaddingBottom();

                    if (headerPaddingOrMargin == 0)
                        header.setPadding(left, top, right, bottom);
                    else {
                        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
                        lp.setMargins(
                                left,
                                top,
                                right,
                                lp.bottomMargin
                        );
                        header.setLayoutParams(lp);
                    }
                } else {
                    Utils.log("TP 2 null");
                }

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) buttonPanel.getLayoutParams();
                layoutParams.setMargins(
                        layoutParams.leftMargin,  // Keep existing left margin
                        layoutParams.topMargin,   // Keep existing top margin
                        layoutParams.rightMargin, // Keep existing right margin
                        Math.max(systemBars.bottom, imeInsets.bottom) // Adjust bottom margin for insets
                );
                buttonPanel.setLayoutParams(layoutParams);

                v.onApplyWindowInsets(windowInsets.toWindowInsets());
                return WindowInsetsCompat.CONSUMED;
            });
        } else
            Utils.log("No view found to add bottom inset : " + getLocalClassName() + " - " + random);
    }

    public void addInset(View header, int headerOffsetMode,
                         View middle, int middleOffsetMode,
                         View bottomBar, int bottomOffsetMode) {

        // One listener on the first non-null of the three views handles all of them, so the
        // offsets are applied only when that view receives insets. For each mode, 0 means padding
        // and anything else margins; nulls passed to the helpers keep that side's current value.
        View insetView = firstNonNull(header, middle, bottomBar);
        if (insetView == null) {
            Utils.log("No view found to add insets: " + getLocalClassName());
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(
                insetView,
                (v, windowInsets) -> {
                    // Fetch system bars insets (status bar + navigation bar)
                    Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
                    // The keyboard height wins while it is open: a 48 px navigation bar with no
                    // keyboard gives 48; with a 700 px keyboard, 700.
                    int bottom = Math.max(systemBarsInsets.bottom, imeInsets.bottom);

                    // Apply side and top insets to the header (padding or margin)
                    if (header != null) {
                        if (headerOffsetMode == 0) {
                            updatePadding(header, systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, null);
                        } else {
                            updateMargins(header, systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, null);
                        }
                    }

                    // Apply the bottom inset to the middle view (padding or margin)
                    if (middle != null) {
                        // The middle view takes the bottom offset; in margin mode it also takes
                        // the side insets, in padding mode only the bottom.
                        if (middleOffsetMode == 0) {
                            updatePadding(middle, null, null, null, bottom);
                        } else {
                            updateMargins(middle, systemBarsInsets.left, null, systemBarsInsets.right, bottom);
                        }
                    }

                    // Apply side insets to the bottom bar (padding or margin)
                    if (bottomBar != null) {
                        // The bottom bar takes only side insets; the bottom offset goes to the
                        // middle view.
                        if (bottomOffsetMode == 0) {
                            updatePadding(bottomBar, systemBarsInsets.left, null, systemBarsInsets.right, null);
                        } else {
                            updateMargins(bottomBar, systemBarsInsets.left, null, systemBarsInsets.right, null);
                        }
                    }

                    // Return CONSUMED to prevent default inset handling
                    return WindowInsetsCompat.CONSUMED;
                }
        );
    }

    /**
     * Shorthand for layouts that use the ids topPadding and bottomPadding, in padding mode; a
     * missing id passes null, which the two-view version handles.
     */
    public void addInset() {

        View header = findViewById(R.id.topPadding);
        View bottomBar = findViewById(R.id.bottomPadding);

        addInset(header, 0, bottomBar);
    }

    // Helper method to return the first non-null view
    public static <T extends View> T firstNonNull(T first, T second, T third) {
        // third is returned as is, so the result is null when all three are null.
        if (first != null) {
            return first;
        }
        if (second != null) {
            return second;
        }
        return third;
    }

    /**
     * Applies only the side insets, keeping top and bottom, as padding when paddingSwitch is 0 and
     * as margins otherwise; a null view is ignored, and margin mode needs MarginLayoutParams.
     */
    void addSideMargin(View myView, Insets systemBarsInsets, int paddingSwitch) {

        if (myView != null) {

            if (paddingSwitch == 0)
                myView.setPadding(
                        systemBarsInsets.left, // Left padding from the system bar inset
                        myView.getPaddingTop(),   // Keep the original top padding
                        systemBarsInsets.right, // Right padding from the system bar inset
                        myView.getPaddingBottom() // Keep the original bottom padding
                );
            else {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) myView.getLayoutParams();
                lp.setMargins(
                        systemBarsInsets.left, // Left margin from the system bar inset
                        lp.topMargin,   // Keep the original top margin
                        systemBarsInsets.right, // Right margin from the system bar inset
                        lp.bottomMargin // Keep the original bottom margin
                );
                myView.setLayoutParams(lp);
            }
        }
    }

    // Updates margins with null checks for individual sides
    private void updateMargins(View v, Integer left, Integer top, Integer right, Integer bottom) {
        // Views whose layout params are not MarginLayoutParams are left unchanged; setting the
        // params again makes the view request a new layout.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            lp.setMargins(
                    left != null ? left : lp.leftMargin,
                    top != null ? top : lp.topMargin,
                    right != null ? right : lp.rightMargin,
                    bottom != null ? bottom : lp.bottomMargin
            );

            v.setLayoutParams(lp);
        }
    }

    // Updates padding with null checks for individual sides
    private void updatePadding(View v, Integer left, Integer top, Integer right, Integer bottom) {

        // A null view is ignored; null sides keep their current padding.
        if (v != null)
            v.setPadding(
                    left != null ? left : v.getPaddingLeft(),
                    top != null ? top : v.getPaddingTop(),
                    right != null ? right : v.getPaddingRight(),
                    bottom != null ? bottom : v.getPaddingBottom()
            );
    }

    // Logs the call and forwards non-null intents to the framework implementation
    public static void safedk_AppCompatActivity_startActivityForResult(AppCompatActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/appcompat/app/AppCompatActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent is dropped after logging; the cast means activity has to be a
        // BaseActivity.
        if (intent == null)
            return;
        ((BaseActivity) activity).superStartActivityForResult(intent, requestCode);
    }

    // Logs the call and forwards non-null intents to the framework implementation
    public static void safedk_AppCompatActivity_startActivity(AppCompatActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/appcompat/app/AppCompatActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        ((BaseActivity) activity).superStartActivity(intent);
    }

    // Logs the call and forwards non-null intents to this activity's startActivity
    public static void safedk_BaseActivity_startActivity(BaseActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/cyveno/notebooks/BaseActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        // Goes through this class's startActivity override, so the "admobinit" extra is added
        // before launch.
        activity.startActivity(intent);
    }

    /**
     * Reaches AppCompatActivity's implementation directly; the static helpers need this because
     * calling the overridden method would loop back into them.
     */
    private void superStartActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    private void superStartActivity(Intent intent) {
        super.startActivity(intent);
    }
}
