/*
 * Chooses, loads and shows banner and full-screen ads from the Facebook, Google and StartApp ad
 * SDKs based on stored settings, and adds storage and location permission helpers for subclasses.
 * loadBanner and loadInterstitial read the stored "add_data" choice and unit ids, and fall back to
 * StartApp when the chosen network has no id, fails to load, or the choice is neither 1 nor 2.
 * Banner listeners record success in adLoaded, which rotateAd needs before it briefly hides the
 * banner through rotateRunnable on the shared handler. Lifecycle overrides forward resume, pause,
 * state saving and destroy to the live ad objects.
 */
package com.uk.sachikahani;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;
import com.startapp.android.publish.video.VideoListener;
import com.uk.sachikahani.analytics.AnalyticsTracker;
import com.uk.sachikahani.base.BaseActivity;
import com.uk.sachikahani.helper.PermissionHelper;
import com.uk.sachikahani.permission.PermissionChecker;
import com.uk.sachikahani.util.AppUtils;
import com.uk.sachikahani.util.ErrorReporter;
import com.uk.sachikahani.util.RequestCodes;
import com.uk.sachikahani.util.ShareHelper;

import java.util.Date;

public class AdManagerActivity extends BaseActivity {
    /**
     * Used only for the custom explanation dialogs that the permission request methods show when
     * no rationale applies and the first-time flag is already cleared.
     */
    public PermissionHelper permissionHelper;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * activity; it queues rotateRunnable, and onDestroy removes any pending post.
     */
    public Handler handler;
    /**
     * Shared StartApp object: lifecycle overrides forward to it, loadStartAppFullScreen loads and
     * shows through it, and loadInterstitialByDate calls its onBackPressed hook.
     */
    public StartAppAd startAppAd;
    private String logTag = "LocalBaseActivity";
    /**
     * Kept between calls so a later loadFacebookInterstitial can show an ad that already reports
     * loaded; the dismiss, error and click callbacks destroy it and set it back to null.
     */
    private InterstitialAd facebookInterstitial;
    /**
     * Kept so onResume, onPause and onDestroy can reach the Google banner; the failure callback
     * destroys and clears it before falling back.
     */
    private com.google.android.gms.ads.AdView googleBannerView;
    /**
     * Created lazily by setRotateLoading on the first request to show it, then reused.
     */
    private com.android.views.LoadingDialog loadingDialog;
    private AdView facebookBannerView;
    private Banner startAppBanner;
    /**
     * Null until a banner method looks up R.id.adLayout, which is why rotateAd, rotateRunnable and
     * every listener check it before use.
     */
    private LinearLayout adLayout;
    /**
     * Shared by every Facebook banner view; a failure tears the banner down and moves on to the
     * StartApp banner, so one failed load still ends with a banner attempt.
     */
    AdListener facebookBannerListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            try {
                ErrorReporter.logDebug(logTag, "loadFacebookBannerAdd onError");
                adLoaded = false;
                AnalyticsTracker.trackEvent(AdManagerActivity.this.getActivityContext(),
                        "Google Play Store",
                        "Facebook",
                        "Banner Failed To ReceiveAd");
                // Destroying and nulling here keeps onDestroy from destroying the same view a
                // second time, since it skips a null field.
                if (facebookBannerView != null) {
                    facebookBannerView.destroy();
                    facebookBannerView = null;
                }
                // Hides the empty slot until the fallback banner is attached; loadStartAppBanner
                // makes the layout visible again when it adds its view.
                if (adLayout != null) {
                    adLayout.removeAllViews();
                    if (adLayout.getVisibility() == View.VISIBLE) {
                        adLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
            // Placed outside the try so the StartApp fallback still runs if logging, analytics or
            // teardown threw.
            loadStartAppBanner();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            try {
                ErrorReporter.logDebug(logTag, "loadFacebookBannerAdd onAdLoaded");
                // Setting adLoaded lets rotateAd act on this banner; any later banner load resets
                // it to false until its own success callback.
                adLoaded = true;
                AnalyticsTracker.trackEvent(getActivityContext(),
                        "Google Play Store", "Facebook", "Banner Add Displayed");
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            try {
                ErrorReporter.logDebug(logTag, "loadFacebookBannerAdd onAdClicked");
                AnalyticsTracker.trackEvent(getActivityContext(),
                        "Google Play Store", "Facebook", "Banner Add Clicked");
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
        }
    };
    /**
     * Mirrors the Facebook banner listener: failure destroys the Google banner, hides the layout
     * and falls back to loadStartAppBanner, and success sets adLoaded.
     */
    com.google.android.gms.ads.AdListener googleBannerListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdFailedToLoad(int i) {
            // The base listener's callbacks run first, then this class's logging and cleanup.
            super.onAdFailedToLoad(i);
            try {
                ErrorReporter.logDebug(logTag, "loadGoogleBannerAdd onAdFailedToLoad");
                AnalyticsTracker.trackEvent(AdManagerActivity.this.getActivityContext(),
                        "Google Play Store",
                        "Start App",
                        "Banner Failed To ReceiveAd");
                adLoaded = false;
                if (googleBannerView != null) {
                    googleBannerView.destroy();
                    googleBannerView = null;
                }
                if (adLayout != null) {
                    adLayout.removeAllViews();
                    if (adLayout.getVisibility() == View.VISIBLE) {
                        adLayout.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
            // Outside the try, like the Facebook fallback, so any teardown error still ends in a
            // StartApp banner attempt.
            loadStartAppBanner();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try {
                ErrorReporter.logDebug(logTag, "loadGoogleBannerAdd onAdLoaded");
                adLoaded = true;
                AnalyticsTracker.trackEvent(getActivityContext(),
                        "Google Play Store", "Start App", "Banner Add Displayed");
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            try {
                ErrorReporter.logDebug(logTag, "loadGoogleBannerAdd onAdOpened");
                AnalyticsTracker.trackEvent(getActivityContext(),
                        "Google Play Store", "Start App", "Banner Add Clicked");
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
        }
    };
    /**
     * Package-private flag written by the load methods (false) and the banner listeners (true on
     * success, false on failure); rotateAd counts and rotates only while it is true.
     */
    boolean adLoaded;
    private com.google.android.gms.ads.InterstitialAd googleInterstitial;
    /**
     * True while rotateRunnable is in its hidden phase and a delayed run is pending; rotateAd sets
     * it false so the next run starts a fresh hide.
     */
    private boolean rotationHiding = true;
    /**
     * Starts true, so rotation only shows the layout until loadBanner reads the stored
     * "rotate_data" value, which also defaults to true.
     */
    private boolean rotateStopped = true;

    /**
     * Creates the helper, handler and StartAppAd when the activity object is built, so every
     * method and lifecycle override finds them already set, before onCreate runs.
     */
    public AdManagerActivity() {
        permissionHelper = new PermissionHelper();
        handler = new Handler();
        adLoaded = false;
        startAppAd = new StartAppAd(this);
    }

    /**
     * Returns this activity typed as FragmentActivity, which lets the anonymous listeners pass the
     * activity to helpers without writing AdManagerActivity.this.
     */
    public FragmentActivity getActivityContext() {
        return this;
    }

    /**
     * Picks the banner network from the stored "add_data" int: 2 tries Facebook, 1 tries Google,
     * and any other value, including the default 0, goes straight to StartApp. A chosen network
     * with no stored unit id also falls back; for example, add_data 1 with no google_banner_id
     * calls loadStartAppBanner.
     */
    public void loadBanner() {
        try {
            // Refreshing the rotation switch on each banner load means a changed "rotate_data"
            // setting takes effect at the next loadBanner call.
            setRotateStopped(AppUtils.getBoolean(getActivityContext(),
                    "rotate_data", true));
            ErrorReporter.logDebug(logTag, "isRotateDataStop:" + AppUtils.getBoolean(getActivityContext(),
                    "rotate_data", true));
            if (AppUtils.getInt(getActivityContext(),
                    "add_data", 0) == 2) {
                if (AppUtils.getString(getActivityContext(),
                        "facebook_banner_id", "").length() != 0) {
                    loadFacebookBanner();
                } else {
                    loadStartAppBanner();
                }
            } else if (AppUtils.getInt(getActivityContext(),
                    "add_data", 0) == 1) {
                if (AppUtils.getString(getActivityContext(),
                        "google_banner_id", "").length() != 0) {
                    loadGoogleBanner();
                } else {
                    loadStartAppBanner();
                }
            } else {
                loadStartAppBanner();
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * Same network choice as loadBanner, but the fallback for a missing id or an unknown choice is
     * loadInterstitialByDate rather than a fixed StartApp format; an exception anywhere is logged
     * and no ad is requested.
     */
    public void loadInterstitial() {
        try {
            if (AppUtils.getInt(getActivityContext(),
                    "add_data", 0) == 2) {
                if (AppUtils.getString(getActivityContext(),
                        "facebook_interstitial_id", "").length() != 0) {
                    loadFacebookInterstitial();
                } else {
                    loadInterstitialByDate();
                }
            } else if (AppUtils.getInt(getActivityContext(),
                    "add_data", 0) == 1) {
                if (AppUtils.getString(getActivityContext(),
                        "google_interstitial_id", "").length() != 0) {
                    loadGoogleInterstitial();
                } else {
                    loadInterstitialByDate();
                }
            } else {
                loadInterstitialByDate();
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * The new view is attached and the layout made visible right away, before loading finishes;
     * the listener hides it again on failure. A tablet resource flag selects the 90-pixel-high
     * size, otherwise the 50-pixel one.
     */
    public void loadFacebookBanner() {
        ErrorReporter.logDebug(logTag, "loadFacebookBannerAdd Now");
        adLoaded = false;
        // The layout lookup and layer setup happen only on the first banner load; later calls
        // reuse the cached layout.
        if (adLayout == null) {
            adLayout = (LinearLayout) findViewById(R.id.adLayout);
            try {
                // Software rendering is forced only on API 21 exactly or on models whose name
                // contains "nexus". If the layout was not found, setLayerType throws inside this
                // try and the null check below skips attaching the view.
                boolean hardwareFlag = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
                if (hardwareFlag || isNexus) {
                    adLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
        }
        boolean isTabletDevice = getResources().getBoolean(R.bool.is_tablet);
        facebookBannerView = new AdView(getActivityContext(), AppUtils.getString(getActivityContext(),
                "facebook_banner_id", ""), isTabletDevice ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        facebookBannerView.setAdListener(facebookBannerListener);
        // The listener is set before loadAd so the load result reaches facebookBannerListener.
        facebookBannerView.loadAd();
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.addView(facebookBannerView);
            if (adLayout.getVisibility() == View.GONE) {
                adLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same layout handling as loadFacebookBanner, but builds a Google SMART_BANNER whose unit id
     * comes from the stored "google_banner_id".
     */
    public void loadGoogleBanner() {
        ErrorReporter.logDebug(logTag, "loadGoogleBannerAdd Now");
        adLoaded = false;
        if (adLayout == null) {
            adLayout = (LinearLayout) findViewById(R.id.adLayout);
            try {
                boolean hardwareFlag = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
                if (hardwareFlag || isNexus) {
                    adLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
        }
        googleBannerView = new com.google.android.gms.ads.AdView(getActivityContext());
        googleBannerView.setAdUnitId(AppUtils.getString(getActivityContext(),
                "google_banner_id", ""));
        googleBannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        googleBannerView.setAdListener(googleBannerListener);
        // Registers the two ids held in ShareHelper as test devices on the request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(ShareHelper.testDeviceIdOne)
                .addTestDevice(ShareHelper.testDeviceIdTwo).build();
        googleBannerView.loadAd(adRequest);
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.addView(googleBannerView);
            if (adLayout.getVisibility() == View.GONE) {
                adLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Final banner in the fallback chain: its failure callback only hides the layout and tries no
     * other network.
     */
    public void loadStartAppBanner() {
        ErrorReporter.logDebug(logTag, "loadStartAppBanner Now");
        adLoaded = false;
        // Unlike the other banner loaders, this looks up the layout on every call, so it also
        // works when it is the first banner attempt.
        adLayout = (LinearLayout) findViewById(R.id.adLayout);
        try {
            // Here software rendering applies on API 21 and every later level, not only on 21 as
            // in the Facebook and Google loaders.
            boolean hardwareFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
            if (hardwareFlag || isNexus) {
                adLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        // A new Banner is built on each call; removeAllViews below drops the previous one from the
        // layout before the new one is added.
        startAppBanner = new Banner(getActivityContext());
        startAppBanner.setBannerListener(new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                try {
                    ErrorReporter.logDebug(logTag, "loadStartAppBanner onReceiveAd");
                    adLoaded = true;
                    AnalyticsTracker.trackEvent(getActivityContext(),
                            "Google Play Store", "Start App", "Banner Add Displayed");
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                }
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                try {
                    ErrorReporter.logDebug(logTag, "loadStartAppBanner onFailedToReceiveAd");
                    AnalyticsTracker.trackEvent(AdManagerActivity.this.getActivityContext(),
                            "Google Play Store",
                            "Start App",
                            "Banner Failed To ReceiveAd");
                    // Clearing adLoaded stops rotateAd from counting or hiding a slot that now
                    // holds nothing.
                    adLoaded = false;
                    if (adLayout != null) {
                        adLayout.removeAllViews();
                        if (adLayout.getVisibility() == View.VISIBLE) {
                            adLayout.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                }
            }

            @Override
            public void onClick(View view) {
                try {
                    ErrorReporter.logDebug(logTag, "loadStartAppBanner onClick");
                    AnalyticsTracker.trackEvent(getActivityContext(),
                            "Google Play Store", "Start App", "Banner Add Clicked");
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                }
            }
        });
        // If the lookup returned null, the banner is built but never attached and nothing is
        // shown.
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.addView(startAppBanner);
            if (adLayout.getVisibility() == View.GONE) {
                adLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each ad is resumed in its own try so a failure in the Google banner does not skip the
     * StartApp call.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (googleBannerView != null) {
                googleBannerView.resume();
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        try {
            if (startAppAd != null) {
                startAppAd.onResume();
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * The Google banner is paused before super.onPause and StartApp after it, each guarded
     * separately so one failure does not skip the other.
     */
    @Override
    protected void onPause() {
        try {
            if (googleBannerView != null) {
                googleBannerView.pause();
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        super.onPause();
        try {
            if (startAppAd != null) {
                startAppAd.onPause();
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * super writes the activity state first, then StartApp adds its own entries to the same
     * bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            if (startAppAd != null) {
                startAppAd.onSaveInstanceState(savedInstanceState);
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    /**
     * StartApp reads its entries before super restores the activity's own state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            if (startAppAd != null) {
                startAppAd.onRestoreInstanceState(savedInstanceState);
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Removing pending rotateRunnable posts stops a delayed show or hide from touching the layout
     * after destruction; the banner views are destroyed and nulled before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        try {
            handler.removeCallbacks(rotateRunnable);
            if (adLayout != null) {
                adLayout.removeAllViews();
            }
            if (facebookBannerView != null) {
                facebookBannerView.destroy();
                facebookBannerView = null;
            }
            if (googleBannerView != null) {
                googleBannerView.destroy();
                googleBannerView = null;
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        super.onDestroy();
    }

    /**
     * Takes effect at the next run of rotateRunnable: true makes that run show the layout and end
     * the cycle.
     */
    public void setRotateStopped(boolean rotateStopped) {
        this.rotateStopped = rotateStopped;
    }

    /**
     * Acts only when a layout exists and adLoaded is true; the counters are bumped on every such
     * call, while canShowRotateAd decides whether a hide cycle starts. Removing pending posts
     * before posting keeps two cycles from overlapping.
     */
    public void rotateAd() {
        try {
            ErrorReporter.logDebug(logTag, "rotateAd Call");
            if (adLayout != null && adLoaded) {
                ErrorReporter.logDebug(logTag, "rotateAd Call with add loaded");
                AppUtils.incrementRotateAdCounters(getActivityContext());
                if (AppUtils.canShowRotateAd(getActivityContext())) {
                    ErrorReporter.logDebug(logTag, "canShowRotateAd Now");
                    // Clearing the flag makes the next run of rotateRunnable take its hide branch
                    // rather than its show branch.
                    rotationHiding = false;
                    handler.removeCallbacks(rotateRunnable);
                    handler.post(rotateRunnable);
                }
            }
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    // Hides the ad layout for 3 seconds and then shows it again, unless rotation is stopped
    protected Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            // Worked trace with rotateStopped false: rotateAd clears rotationHiding and posts; the
            // first run hides the layout, sets the flag and reposts itself after 3000 ms; the
            // second run finds the flag set, clears it and shows the layout. With rotateStopped
            // true, every run just clears the flag and shows the layout.
            if (rotateStopped) {
                rotationHiding = false;
                if (adLayout != null && adLayout.getVisibility() == View.GONE) {
                    adLayout.setVisibility(View.VISIBLE);
                }
            } else if (!rotationHiding) {
                rotationHiding = true;
                if (adLayout != null && adLayout.getVisibility() == View.VISIBLE) {
                    adLayout.setVisibility(View.GONE);
                }
                // The delayed self-post is the only pending callback left; onDestroy and the next
                // rotateAd remove it by reference.
                handler.postDelayed(rotateRunnable, 3000);
            } else {
                rotationHiding = false;
                if (adLayout != null && adLayout.getVisibility() == View.GONE) {
                    adLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * The direct-ad counter rises on every call, even offline; a full-screen ad is requested only
     * when the network is available and canShowDirectAd allows it.
     */
    public void maybeShowInterstitialOnStart() {
        AppUtils.incrementDirectAdCounters(getActivityContext());
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            if (AppUtils.canShowDirectAd(getActivityContext())) {
                loadInterstitial();
            }
        }
    }

    /**
     * Same gate as the start variant, but it uses the general ad counter and canShowAd.
     */
    public void maybeShowInterstitialOnResume() {
        AppUtils.incrementAdCounters(getActivityContext());
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            if (AppUtils.canShowAd(getActivityContext())) {
                loadInterstitial();
            }
        }
    }

    /**
     * Builds a separate StartAppAd for each rewarded request, shows it as soon as it loads, and
     * falls back to loadStartAppFullScreen when loading fails.
     */
    public void loadStartAppRewardedVideo() {
        ErrorReporter.logDebug(logTag, "loadStartAppRewardedVideoAd Call");
        // Declared final so the load listener can call showAd on this same instance.
        final StartAppAd rewardedVideo;
        rewardedVideo = new StartAppAd(this);
        rewardedVideo.setVideoListener(new VideoListener() {
            @Override
            public void onVideoCompleted() {
                try {
                    ErrorReporter.logDebug(logTag, "loadStartAppRewardedVideoAd onVideoCompleted");
                    AnalyticsTracker.trackEvent(getActivityContext(),
                            "Google Play Store", "Start App", "Rewarded Add Clicked");
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                }
            }
        });
        rewardedVideo.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.Ad ad) {
                try {
                    ErrorReporter.logDebug(logTag, "loadStartAppRewardedVideoAd onReceiveAd");
                    AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Start App", "Rewarded Add Displayed");
                    // Today's date is stored in dd-MM-yyyy before showing, so
                    // loadInterstitialByDate later counts days from this rewarded load; on the
                    // same day the difference is 0.
                    String latestupdate = AppUtils.formatTimestamp(new Date().getTime(), "dd-MM-yyyy");
                    AppUtils.saveString(getApplicationContext(), "last_user_update_data", latestupdate);
                    rewardedVideo.showAd();
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.Ad ad) {
                try {
                    ErrorReporter.logDebug(logTag, "loadStartAppRewardedVideoAd onFailedToReceiveAd");
                    AnalyticsTracker.trackEvent(getActivityContext(),
                            "Google Play Store",
                            "Start App",
                            "Rewarded Failed To ReceiveAd");
                    loadStartAppFullScreen();
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                }
            }
        });
    }

    /**
     * The dialog is created on first use and then reused. Exceptions are logged on both paths so
     * an ad callback never breaks because of it.
     */
    private void setRotateLoading(boolean loading) {
        if (loading) {
            try {
                if (loadingDialog == null) {
                    loadingDialog = new com.android.views.LoadingDialog(getActivityContext());
                }
                loadingDialog.show();
            } catch (Exception e) {
                try {
                    ErrorReporter.logException(e);
                } catch (Exception e1) {
                    ErrorReporter.logException(e1);
                }
            }
        } else {
            try {
                if (loadingDialog != null) {
                    loadingDialog.close();
                }
            } catch (Exception e) {
                try {
                    ErrorReporter.logException(e);
                } catch (Exception e1) {
                    ErrorReporter.logException(e1);
                }
            }
        }
    }

    public void loadFacebookInterstitial() {
        // Shows a still-held instance at once when it reports loaded; otherwise a new instance is
        // built, loaded, and shown from onAdLoaded.
        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
            try {
                ErrorReporter.logDebug(logTag, "loadFacebookInterstitialAd already loaded");
                AnalyticsTracker.trackEvent(getActivityContext(),
                        "Google Play Store", "Facebook", "Interstitial Add Displayed");
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
            facebookInterstitial.show();
        } else {
            // The loading dialog shows only while "rotate_data" is false. Every listener outcome
            // calls setRotateLoading(false), which is harmless when the dialog never showed.
            if (!AppUtils.getBoolean(getActivityContext(),
                    "rotate_data", true)) {
                setRotateLoading(true);
            }
            ErrorReporter.logDebug(logTag, "loadFacebookInterstitialAd load Now");
            // The unit id comes from the stored "facebook_interstitial_id" at the time of each new
            // load.
            facebookInterstitial = new InterstitialAd(this, AppUtils.getString(getActivityContext(),
                    "facebook_interstitial_id", ""));
            facebookInterstitial.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    ErrorReporter.logDebug(logTag, "loadFacebookInterstitialAd onInterstitialDisplayed");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    ErrorReporter.logDebug(logTag, "loadFacebookInterstitialAd onInterstitialDismissed");
                    // Dismissing closes the loading dialog and clears the instance, so the next
                    // call loads a fresh ad.
                    setRotateLoading(false);
                    if (facebookInterstitial != null) {
                        facebookInterstitial.destroy();
                        facebookInterstitial = null;
                    }
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    try {
                        ErrorReporter.logDebug(logTag, "loadFacebookInterstitialAd onError");
                        setRotateLoading(false);
                        if (facebookInterstitial != null) {
                            facebookInterstitial.destroy();
                            facebookInterstitial = null;
                        }
                        AnalyticsTracker.trackEvent(getActivityContext(),
                                "Google Play Store",
                                "Facebook",
                                "Interstitial Failed To ReceiveAd");
                        // A failed Facebook interstitial hands off to the date-based StartApp
                        // choice.
                        loadInterstitialByDate();
                    } catch (Exception e) {
                        ErrorReporter.logException(e);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        ErrorReporter.logDebug(logTag, "loadFacebookInterstitialAd onAdLoaded");
                        setRotateLoading(false);
                        // isAdLoaded is checked again before show, and the instance is kept until
                        // dismissal, error or click clears it.
                        if (facebookInterstitial != null && facebookInterstitial.isAdLoaded()) {
                            try {
                                AnalyticsTracker.trackEvent(getActivityContext(),
                                        "Google Play Store", "Facebook", "Interstitial Add Displayed");
                            } catch (Exception e) {
                                ErrorReporter.logException(e);
                            }
                            ErrorReporter.logDebug(logTag, "interstitialAd loaded");
                            facebookInterstitial.show();
                        }
                    } catch (Exception e) {
                        ErrorReporter.logException(e);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    try {
                        ErrorReporter.logDebug(logTag, "loadFacebookInterstitialAd onAdClicked");
                        // A click also destroys and clears the instance, so the next call loads
                        // again.
                        setRotateLoading(false);
                        AnalyticsTracker.trackEvent(getActivityContext(),
                                "Google Play Store", "Facebook", "Interstitial Add Clicked");
                        if (facebookInterstitial != null) {
                            facebookInterstitial.destroy();
                            facebookInterstitial = null;
                        }
                    } catch (Exception e) {
                        ErrorReporter.logException(e);
                    }
                }
            });
            facebookInterstitial.loadAd();
        }
    }

    public void loadGoogleInterstitial() {
        // Unlike the Facebook path, this instance is never cleared; after a failed load isLoaded()
        // is false, so the next call builds a new one.
        if (googleInterstitial != null && googleInterstitial.isLoaded()) {
            ErrorReporter.logDebug(logTag, "loadGoogleInterstitialAd already loaded");
            try {
                AnalyticsTracker.trackEvent(getActivityContext(),
                        "Google Play Store", "Start App", "Interstitial Add Displayed");
            } catch (Exception e) {
                ErrorReporter.logException(e);
            }
            googleInterstitial.show();
        } else {
            // The loading dialog follows the same rule as the Facebook loader: shown only when
            // "rotate_data" is stored false.
            if (!AppUtils.getBoolean(getActivityContext(),
                    "rotate_data", true)) {
                setRotateLoading(true);
            }
            ErrorReporter.logDebug(logTag, "loadGoogleInterstitialAd Load now");
            googleInterstitial = new com.google.android.gms.ads.InterstitialAd(this);
            googleInterstitial.setAdUnitId(AppUtils.getString(getActivityContext(),
                    "google_interstitial_id", ""));
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(ShareHelper.testDeviceIdOne)
                    .addTestDevice(ShareHelper.testDeviceIdTwo).build();
            googleInterstitial.loadAd(adRequest);
            googleInterstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        ErrorReporter.logDebug(logTag, "loadGoogleInterstitialAd onAdLoaded");
                        setRotateLoading(false);
                        // Shows the ad as soon as it loads; the isLoaded check guards the show
                        // call.
                        if (googleInterstitial.isLoaded()) {
                            try {
                                AnalyticsTracker.trackEvent(getActivityContext(),
                                        "Google Play Store", "Start App", "Interstitial Add Displayed");
                            } catch (Exception e) {
                                ErrorReporter.logException(e);
                            }
                            googleInterstitial.show();
                        }
                    } catch (Exception e) {
                        ErrorReporter.logException(e);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    try {
                        ErrorReporter.logDebug(logTag, "loadGoogleInterstitialAd onAdOpened");
                        // Opening closes the loading dialog in case it was still visible.
                        setRotateLoading(false);
                        AnalyticsTracker.trackEvent(getActivityContext(),
                                "Google Play Store", "Start App", "Interstitial Add Clicked");
                    } catch (Exception e) {
                        ErrorReporter.logException(e);
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    try {
                        ErrorReporter.logDebug(logTag, "loadGoogleInterstitialAd onAdFailedToLoad");
                        setRotateLoading(false);
                        AnalyticsTracker.trackEvent(getActivityContext(),
                                "Google Play Store", "Start App",
                                "Interstitial Failed To ReceiveAd");
                        // Failure falls back to the date-based StartApp choice, the same as the
                        // Facebook path.
                        loadInterstitialByDate();
                    } catch (Exception e) {
                        ErrorReporter.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Days since the stored date (default ShareHelper.releaseDate) pick the StartApp format, and
     * ShareHelper.randomLoadFlag splits each case. A difference above 1 uses either the back-press
     * hook or a rewarded video. Otherwise it uses the full-screen ad or the back-press hook.
     */
    public void loadInterstitialByDate() {
        String last_updatelocal = AppUtils.getString(getApplicationContext(),
                "last_user_update_data", ShareHelper.releaseDate);
        String current_updatelocal = AppUtils.formatTimestamp(new Date().getTime(), "dd-MM-yyyy");
        // Both dates are stored as dd-MM-yyyy and reformatted to yyyy-MM-dd before daysBetween,
        // with the stored date passed first.
        int day_difference = AppUtils.daysBetween(AppUtils.reformatDate(last_updatelocal, "dd-MM-yyyy", "yyyy-MM-dd"),
                AppUtils.reformatDate(current_updatelocal, "dd-MM-yyyy", "yyyy-MM-dd"));
        ErrorReporter.logDebug(logTag, "last_update:" + last_updatelocal);
        ErrorReporter.logDebug(logTag, "current_update:" + current_updatelocal);
        ErrorReporter.logDebug(logTag, "day_different:" + day_difference);
        // A difference of exactly 1, or 0 right after a rewarded video stored today's date, takes
        // the else branch.
        if (day_difference > 1) {
            // The random flag is drawn separately in each branch, so its meaning differs: true
            // here means back-press hook, but in the else branch true means full-screen ad.
            if (ShareHelper.randomLoadFlag(getActivityContext())) {
                if (startAppAd != null) {
                    ErrorReporter.logDebug(logTag, "loadStartAppInterstitialAd backpress day_different > 1");
                    startAppAd.onBackPressed();
                }
            } else {
                loadStartAppRewardedVideo();
            }
        } else {
            if (ShareHelper.randomLoadFlag(getActivityContext())) {
                loadStartAppFullScreen();
            } else {
                if (startAppAd != null) {
                    ErrorReporter.logDebug(logTag, "loadStartAppInterstitialAd backpress day_different < 1");
                    startAppAd.onBackPressed();
                }
            }
        }
    }

    /**
     * Last step of the interstitial chain: it uses the shared startAppAd in AUTOMATIC mode, shows
     * the ad from onReceiveAd only if isReady(), and on failure only records the event.
     */
    public void loadStartAppFullScreen() {
        ErrorReporter.logDebug(logTag, "loadStartAppFullScreenAd Call");
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.Ad ad) {
                ErrorReporter.logDebug(logTag, "loadStartAppFullScreenAd onReceiveAd");
                if (startAppAd.isReady()) {
                    try {
                        // The display listener only logs and tracks; none of its callbacks loads
                        // another ad.
                        startAppAd.showAd(new AdDisplayListener() {
                            @Override
                            public void adHidden(com.startapp.android.publish.Ad ad) {
                                ErrorReporter.logDebug(logTag, "loadStartAppFullScreenAd adHidden");
                            }

                            @Override
                            public void adDisplayed(com.startapp.android.publish.Ad ad) {
                                ErrorReporter.logDebug(logTag, "loadStartAppFullScreenAd adDisplayed");
                                AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Start App", "Interstitial Add Displayed");
                            }

                            @Override
                            public void adClicked(com.startapp.android.publish.Ad ad) {
                                try {
                                    ErrorReporter.logDebug(logTag, "loadStartAppFullScreenAd adClicked");
                                    AnalyticsTracker.trackEvent(getActivityContext(),
                                            "Google Play Store", "Start App", "Interstitial Add Clicked");
                                } catch (Exception e) {
                                    ErrorReporter.logException(e);
                                }
                            }

                            @Override
                            public void adNotDisplayed(com.startapp.android.publish.Ad ad) {
                                try {
                                    ErrorReporter.logDebug(logTag, "loadStartAppFullScreenAd adNotDisplayed");
                                    AnalyticsTracker.trackEvent(getActivityContext(),
                                            "Google Play Store",
                                            "Start App",
                                            "Interstitial Failed To ReceiveAd");
                                } catch (Exception e) {
                                    ErrorReporter.logException(e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        ErrorReporter.logException(e);
                    }
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.Ad ad) {
                try {
                    ErrorReporter.logDebug(logTag, "loadStartAppFullScreenAd onFailedToReceiveAd");
                    AnalyticsTracker.trackEvent(getActivityContext(),
                            "Google Play Store",
                            "Start App",
                            "Interstitial Failed To ReceiveAd");
                } catch (Exception e) {
                    ErrorReporter.logException(e);
                }
            }
        });
    }

    /**
     * Asks for storage access in a fixed order: a single permission whose rationale applies, then
     * both on the first call, then the helper's dialog. The first-call flag is cleared before the
     * request, so a call after the user may have chosen not to be asked again reaches the dialog,
     * not a new system prompt.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void requestStoragePermission() {
        boolean firstTime = AppUtils.getBoolean(getActivityContext(), "firsttime_read_write_permission", true);
        // When a rationale applies to WRITE_EXTERNAL_STORAGE, only that permission is requested
        // and READ is left for a later call.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    RequestCodes.requestStoragePermission);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    RequestCodes.requestStoragePermission);
        } else if (firstTime) {
            AppUtils.saveBoolean(getActivityContext(),
                    "firsttime_read_write_permission", false);
            ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, RequestCodes.requestStoragePermission);
        } else {
            permissionHelper.showReadWritePermissionDialog(getActivityContext());
        }
    }

    /**
     * Below API 23 this returns true without checking, since those levels grant permissions at
     * install; from 23 on, both write and read must be granted.
     */
    public boolean hasStoragePermission() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionChecker.checkPermission(getActivityContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            } else if (PermissionChecker.checkPermission(getActivityContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * Same order as requestStoragePermission, for coarse then fine location, with its own
     * first-call flag and dialog.
     */
    public void requestLocationPermission() {
        boolean firstTime = AppUtils.getBoolean(getActivityContext(), "firsttime_location_permission", true);
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    RequestCodes.requestLocationPermission);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    RequestCodes.requestLocationPermission);
        } else if (firstTime) {
            AppUtils.saveBoolean(getActivityContext(),
                    "firsttime_location_permission", false);
            ActivityCompat.requestPermissions(getActivityContext(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, RequestCodes.requestLocationPermission);
        } else {
            permissionHelper.showLocationPermissionDialog(getActivityContext());
        }
    }

    /**
     * Returns true below API 23; from 23 on, both coarse and fine location must be granted.
     */
    public boolean hasLocationPermission() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionChecker.checkPermission(getActivityContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            } else if (PermissionChecker.checkPermission(getActivityContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }
        return hasPermission;
    }
}
