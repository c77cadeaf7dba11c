/*
 * Runs the app's launch screen: it sets up SDKs, screen info, a crash handler and a weekly
 * image-cache purge, wires the start, +1 and footer buttons, and queues a delayed server config
 * fetch and a rate-us check on the handler. The fetch posts form data with AsyncHttpClient, and
 * AppDataCallback parses the JSON into ResponseApp. The callback saves ad ids and flags to
 * preferences through AppUtils, collects cross-promo apps, may show an update dialog and then
 * calls loadAds. loadAds picks a Facebook or Google native ad from the stored add_data value and
 * fades the splash logo out in favour of the ad. Child screens are started with request codes that
 * onActivityResult routes, mostly to maybeShowInterstitialOnStart. The "rateus_count" preference
 * is shared by onCreate, rateUsRunnable, the rate-us dialog and onClickRateUs.
 */
package com.uk.sachikahani;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.objects.AppData;
import com.android.objects.ResponseApp;
import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.plus.PlusOneButton;
import com.startapp.android.publish.StartAppSDK;
import com.uk.sachikahani.analytics.AnalyticsTracker;
import com.uk.sachikahani.api.RequestBuilder;
import com.uk.sachikahani.dialog.AppDialog;
import cz.msebera.android.httpclient.Header;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.uk.sachikahani.util.AppUtils;
import com.uk.sachikahani.util.CrashHandler;
import com.uk.sachikahani.util.ErrorReporter;
import com.uk.sachikahani.util.RequestCodes;
import com.uk.sachikahani.util.ShareHelper;
import com.uk.sachikahani.util.Throttle;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The ad and dialog fields stay null until their path runs, so the lifecycle methods and dialog
 * helpers check for null before using them.
 */
public class SplashActivity extends AdManagerActivity {

    /**
     * Used as the log tag for every ErrorReporter.logDebug call in this class.
     */
    private String tag = SplashActivity.class.getSimpleName();
    /**
     * Holds the client of the latest config request so that loadAppData can cancel a request still
     * in flight before it starts another.
     */
    private AsyncHttpClient updateTask;

    /**
     * Set by loadFacebookAd and read again when the fade ends, to build the scroll view that shows
     * the loaded ad.
     */
    private NativeAdsManager facebookAdsManager;
    private NativeAdScrollView nativeAdScrollView;
    /**
     * Created only by loadGoogleAd, so it stays null when the Facebook path or no ad is chosen;
     * onResume, onPause and onDestroy guard for that.
     */
    private NativeExpressAdView googleAdView;

    /**
     * Container that takes the native ad view once the splash logo has faded out.
     */
    private FrameLayout adPlaceholder;
    private ImageView splashLogo;
    private LinearLayout startLayout;
    private PlusOneButton plusOneButton;
    /**
     * Set by initImageLoader and used by showCrossPromoDialog to load the promoted app's image.
     */
    ImageLoader imageLoader;
    /**
     * Holds whichever update or cross-promo dialog is current, so that opening a new one can
     * dismiss the old one first.
     */
    AppDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Wrapped so that an SDK init failure is reported but does not stop the splash screen
            // from being built.
            StartAppSDK.init(this, "YOUR_STARTAPP_DEV_ID", "YOUR_STARTAPP_APP_ID", false);
        } catch (Exception ex) {
            ErrorReporter.reportException(getActivityContext(), "StartAppSDK Init", ex);
        }

        // Must come before the findViewById calls below, which would otherwise find nothing.
        setContentView(R.layout.activity_splash);

        if (getSupportActionBar() != null) getSupportActionBar().hide();

        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Example: a 1080 by 1920 screen at 480 dpi gives " (1080 X 1920 Dpi-480)", which is
            // stored under "screen_information".
            String screen_information = " (" + displayMetrics.widthPixels + " X " + displayMetrics.heightPixels + " Dpi-" + displayMetrics.densityDpi + ")";
            AppUtils.saveString(getActivityContext(), "screen_information", screen_information);

        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }

        AnalyticsTracker.trackDefault(getActivityContext());
        // From this point the crash handler replaces the default uncaught-exception handler for
        // every thread in the process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivityContext()));

        // checkWeeklyUpdate gets the ImageLoader singleton itself, so it does not depend on
        // initImageLoader running first.
        checkWeeklyUpdate();
        initImageLoader();

        adPlaceholder = (FrameLayout) findViewById(R.id.fl_adplaceholder);
        splashLogo = (ImageView) findViewById(R.id.img_splash_logo);

        startLayout = (LinearLayout) findViewById(R.id.lyStart);
        // startClickListener is a field initialised when the object is constructed, so it already
        // exists at this point in onCreate.
        startLayout.setOnClickListener(startClickListener);

        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_standard_button);
        try {
            // A failure here is only logged, and the click listener below is still attached.
            plusOneButton.initialize(ShareHelper.getPlayStoreUrl(getActivityContext()), RequestCodes.requestCodeShare);
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
        plusOneButton.setOnPlusOneClickListener(new PlusOneButton.OnPlusOneClickListener() {
            @Override
            public void onPlusOneClick(Intent i) {
                try {
                    ErrorReporter.logDebug(tag, "onPlusOneClick");
                    AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Splash", getString(R.string.btn_g_plus));
                    // The +1 callback may pass a null intent, and then nothing is started.
                    if (i != null) {
                        startActivityForResult(i, RequestCodes.requestCodeShare);
                    }
                } catch (Exception ex) {
                    ErrorReporter.logException(ex);
                }
            }
        });

        // Removing first keeps at most one pending copy of the load on the handler.
        handler.removeCallbacks(loadAppDataRunnable);
        handler.postDelayed(loadAppDataRunnable, 1000);

        // A count of -1 means the user already rated the app
        if (AppUtils.getInt(getActivityContext(), "rateus_count", 0) != -1) {
            // Example: a stored 4 becomes 5, and rateUsRunnable, run three seconds later, sees at
            // least 5 and shows the dialog. On a first launch the default of 0 becomes 1.
            AppUtils.saveInt(getActivityContext(), "rateus_count", AppUtils.getInt(getActivityContext(), "rateus_count", 0) + 1);
            handler.removeCallbacks(rateUsRunnable);
            handler.postDelayed(rateUsRunnable, 3000);
        }
    }

    private void initImageLoader() {
        try {
            // A failure is only logged and leaves the field unchanged.
            imageLoader = ImageLoader.getInstance();
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When storage permission is missing, the click only asks for it, and the user has to
            // tap again after granting it.
            boolean permissionPending = false;
            if (!hasStoragePermission()) {
                permissionPending = true;
                requestStoragePermission();
            }

            if (!permissionPending) {
                if (!AppUtils.isNetworkAvailable(getActivityContext())) {
                    try {
                        // Any permission dialog still open is dismissed first, so the connection
                        // dialog is the only one shown.
                        permissionHelper.dismissDialog();
                        permissionHelper.showDialog(getActivityContext(), getString(R.string.connection_title), getString(R.string.connection_not_available));
                    } catch (Exception ex) {
                        ErrorReporter.logException(ex);
                    }
                } else {
                    if (v == startLayout) {
                        try {
                            // Example: when the server sent disclaimer_data 1 and
                            // "accept_disclaimer_offer" is true (its default), the disclaimer
                            // screen opens under code 434. Every other combination opens the
                            // dashboard under code 9824.
                            if (AppUtils.getBoolean(getActivityContext(), "disclaimer_data", false)) {
                                if(AppUtils.getBoolean(getApplicationContext(),"accept_disclaimer_offer",true)){
                                    Intent intent = new Intent(getActivityContext(), DisclaimerWebActivity.class);
                                    startActivityForResult(intent, 434);
                                    // Passing zero animations turns off the transition into the
                                    // disclaimer screen.
                                    overridePendingTransition(0, 0);
                                } else {
                                    AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Splash", getString(R.string.gallery));

                                    Intent intent = new Intent(SplashActivity.this, DashboardActivity.class);
                                    startActivityForResult(intent, 9824);
                                }
                            } else {
                                AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Splash", getString(R.string.gallery));

                                Intent intent = new Intent(SplashActivity.this, DashboardActivity.class);
                                startActivityForResult(intent, 9824);
                            }
                        } catch (Exception ex) {
                            ErrorReporter.logException(ex);
                        }
                    }
                }
            }
        }
    };

    Runnable rateUsRunnable = new Runnable() {
        public void run() {
            // The count is checked again because the user may have rated the app during the
            // three-second delay, which sets it to -1.
            if (AppUtils.getInt(getActivityContext(), "rateus_count", 0) != -1) {
                if (AppUtils.isNetworkAvailable(getActivityContext())) {
                    // The dialog needs five counted launches. showRateUsDialog then resets the
                    // count to 0, which starts the next run of five.
                    if (AppUtils.getInt(getActivityContext(), "rateus_count", 0) >= 5) {
                        showRateUsDialog();
                    }
                }
            }
        }
    };

    Runnable loadAppDataRunnable = new Runnable() {
        public void run() {
            // Clears any other queued copy, so one burst of posts gives a single load.
            handler.removeCallbacks(loadAppDataRunnable);
            // Without a network nothing is fetched, and no retry is scheduled here. Only a return
            // with request code 111 posts the load again.
            if (AppUtils.isNetworkAvailable(getActivityContext())) loadAppData();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The +1 button is initialised again on every resume, not only in onCreate.
            plusOneButton.initialize(ShareHelper.getPlayStoreUrl(getActivityContext()), RequestCodes.requestCodeShare);
            if (googleAdView != null) {
                // Resume is called only after an ad has loaded. onPause uses the same flag.
                if (nativeAdLoaded) googleAdView.resume();
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    @Override
    public void onPause() {
        if (googleAdView != null) {
            // Uses the same nativeAdLoaded flag as onResume, so pause and resume are only called
            // on a view whose ad has loaded.
            if (nativeAdLoaded) googleAdView.pause();
        }
        super.onPause();
    }

    // Clears cached data when the last clean-up is more than a week old
    public void checkWeeklyUpdate() {
        // Both dates are stored as dd-MM-yyyy and converted to yyyy-MM-dd before
        // AppUtils.daysBetween compares them.
        String last_user_update = AppUtils.getString(getApplicationContext(), "last_user_update", "01-01-2016");
        String current_user_update = AppUtils.formatTimestamp(new Date().getTime(), "dd-MM-yyyy");

        int day_different = AppUtils.daysBetween(
                AppUtils.reformatDate(last_user_update, "dd-MM-yyyy", "yyyy-MM-dd"),
                AppUtils.reformatDate(current_user_update, "dd-MM-yyyy", "yyyy-MM-dd")
        );

        ErrorReporter.logDebug(tag, "last_update:" + last_user_update);
        ErrorReporter.logDebug(tag, "current_update:" + current_user_update);
        ErrorReporter.logDebug(tag, "day_different:" + day_different);

        // Example: a gap of 8 days clears the caches, and a gap of exactly 7 does not. The new
        // date is saved only after clearing, so a null ImageLoader keeps the old date and the
        // check runs again on the next launch.
        if (day_different > 7) {
            try {
                ImageLoader imageLoader = ImageLoader.getInstance();
                if (imageLoader != null) {
                    imageLoader.clearMemoryCache();
                    imageLoader.clearDiskCache();
                    imageLoader.clearDiscCache();

                    AppUtils.saveString(getApplicationContext(), "last_user_update", AppUtils.formatTimestamp(new Date().getTime(), "dd-MM-yyyy"));
                }
            } catch (Exception ex) {
                ErrorReporter.logException(ex);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Runs for every result, so a permission dialog left open never outlives a return from
            // a child screen.
            permissionHelper.dismissDialog();
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }

        // 9824 is the code used every time the dashboard is opened from this screen.
        if (requestCode == 9824) {
            maybeShowInterstitialOnStart();
        } else if (requestCode == 111) {
            // A return with code 111 schedules the config fetch again after one second, using the
            // same remove-then-post step as onCreate.
            handler.removeCallbacks(loadAppDataRunnable);
            handler.postDelayed(loadAppDataRunnable, 1000);
        } else if(requestCode == 434) {
            // A result of RESULT_CANCELED from the disclaimer screen goes back through
            // maybeShowInterstitialOnStart. Any other result opens the dashboard under request code 9824, so
            // its return is routed the same way.
            if(resultCode == RESULT_CANCELED)
                maybeShowInterstitialOnStart();
            else {
                Intent intent = new Intent(SplashActivity.this, DashboardActivity.class);
                startActivityForResult(intent, 9824);
            }
        }  else if(requestCode == 108) {
            // 108 marks the return from the update URL opened by showUpdateDialog.
            maybeShowInterstitialOnStart();
        }
    }

    public void showRateUsDialog() {

        // The count is reset when the dialog is shown, so the next prompt needs five more launches
        // whatever the user chooses.
        AppUtils.saveInt(getActivityContext(), "rateus_count", 0);

        String title = String.format(getString(R.string.rate_us_title), getString(R.string.app_name));
        String msg = String.format(getString(R.string.rate_us_desc), getString(R.string.app_name));

        new AppDialog.DialogBuilder(AppUtils.getDialogThemeWrapper(getActivityContext())).setTitle(title).setMessage(msg).setPositiveText(R.string.btn_rate_us).setNegativeText(R.string.btn_remind_later).setListener(new AppDialog.DialogListener() {
            @Override
            public void onPositive(AppDialog dialog) {
                try {
                    AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Dashboard", getString(R.string.btn_rate_us) + " Dialog");
                    // -1 marks the app as rated. From then on onCreate stops counting launches and
                    // rateUsRunnable never shows the dialog.
                    AppUtils.saveInt(getActivityContext(), "rateus_count", -1);
                    ShareHelper.openMarketPage(getActivityContext());
                } catch (Exception ex) {
                    ErrorReporter.logException(ex);
                }
            }

            @Override
            public void onNegative(AppDialog dialog) {
                AppUtils.saveInt(getActivityContext(), "rateus_count", 0);
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal resets the count to 0 unless the positive button has just set it to
                // -1, so a rated state is never overwritten.
                if (AppUtils.getInt(getActivityContext(), "rateus_count", 0) != -1) {
                    AppUtils.saveInt(getActivityContext(), "rateus_count", 0);
                }
            }
        }).show();
    }

    @Override
    public void onDestroy() {
        // The pending data load and rate-us check are removed so they cannot run after the
        // activity is destroyed.
        handler.removeCallbacks(loadAppDataRunnable);
        handler.removeCallbacks(rateUsRunnable);
        if (googleAdView != null) {
            googleAdView.destroy();
        }
        super.onDestroy();
    }

    public void loadAppData() {
        // The network is checked here as well because this public method can be called without
        // going through loadAppDataRunnable.
        if (AppUtils.isNetworkAvailable(getActivityContext())) {
            try {
                RequestParams formData = RequestBuilder.buildAppDataParams(getActivityContext());
                // The previous request is cancelled with interruption allowed, so only the latest
                // response reaches a callback.
                if (updateTask != null) updateTask.cancelRequests(getActivityContext(), true);
                updateTask = new AsyncHttpClient();
                // 1000 * 60 gives a timeout of 60000 ms, one minute.
                updateTask.setTimeout(1000 * 60);
                // The user agent comes from preferences; with nothing stored the empty default is
                // passed.
                updateTask.setUserAgent(AppUtils.getString(getActivityContext(), "USER_AGENT", ""));
                updateTask.post(getActivityContext(), RequestBuilder.getAppDataUrl(getActivityContext()), formData, new AppDataCallback());
            } catch (Exception ex) {
                ErrorReporter.logException(ex);
            }
        }
    }

    public void onClickMoreApps(View view) {
        try {
            AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Splash", getString(R.string.moreapps));
            ShareHelper.openPublisherPage(getActivityContext());
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    private class AppDataCallback extends AsyncHttpResponseHandler {

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int status, Header[] headers, byte[] responseBody) {
            try {
                // The body is decoded as UTF-8. An empty response skips parsing, promotion and
                // loadAds altogether.
                String response = new String(responseBody, "UTF-8");
                if (response.length() > 0) {
                    ErrorReporter.logDebug(tag, "UpdateAppData response:" + response);

                    Type typeObject = new TypeToken<ResponseApp>() {
                    }.getType();
                    Gson parser = new Gson();
                    ResponseApp app = parser.fromJson(response, typeObject);

                    if (app != null && app.statuscode) {
                        // The value is stored inverted: a server value of 1 saves false, and any
                        // other value saves true.
                        if (app.rotate_data == 1) AppUtils.saveBoolean(getActivityContext(), "rotate_data", false);
                        else AppUtils.saveBoolean(getActivityContext(), "rotate_data", true);

                        // The start-button click reads this flag to decide whether the disclaimer
                        // screen comes before the dashboard.
                        if(app.disclaimer_data == 1) AppUtils.saveBoolean(getActivityContext(),"disclaimer_data",true);
                        else  AppUtils.saveBoolean(getActivityContext(),"disclaimer_data",false);

                        // Stored as received. loadAds reads it right after this callback to pick
                        // the ad network.
                        AppUtils.saveInt(getActivityContext(), "add_data", app.add_data);

                        // A null id is not written, so the value saved earlier stays in use for
                        // that ad slot.
                        if (app.google_banner_id != null)
                            AppUtils.saveString(getActivityContext(), "google_banner_id", app.google_banner_id);
                        if (app.google_interstitial_id != null)
                            AppUtils.saveString(getActivityContext(), "google_interstitial_id", app.google_interstitial_id);
                        if (app.google_native_id != null)
                            AppUtils.saveString(getActivityContext(), "google_native_id", app.google_native_id);

                        if (app.facebook_banner_id != null)
                            AppUtils.saveString(getActivityContext(), "facebook_banner_id", app.facebook_banner_id);
                        if (app.facebook_interstitial_id != null)
                            AppUtils.saveString(getActivityContext(), "facebook_interstitial_id", app.facebook_interstitial_id);
                        if (app.facebook_native_id != null)
                            AppUtils.saveString(getActivityContext(), "facebook_native_id", app.facebook_native_id);

                        // These are saved even when the JSON lacks them; Gson leaves int fields it
                        // does not find at 0.
                        AppUtils.saveInt(getActivityContext(), "interstitial_position", app.interstitial_position);
                        AppUtils.saveInt(getActivityContext(), "direct_position", app.direct_position);
                        AppUtils.saveInt(getActivityContext(), "rotate_position", app.rotate_position);

                        if(app.category_id != null) AppUtils.saveString(getActivityContext(),"category_id",app.category_id);
                    }

                    // Collect promoted apps that are neither this app nor already installed
                    if (app != null && app.statuscode && app.appDatas != null && !app.appDatas.isEmpty()) {
                        String current_package = getActivityContext().getPackageName();

                        for (int i = 0; i < app.appDatas.size(); i++) {
                            // Skips this app's own package and any app already on the device, so
                            // only apps that can still be installed are offered on back press.
                            if (!current_package.equals(app.appDatas.get(i).package_name) && !AppUtils.isPackageInstalled(getActivityContext(), app.appDatas.get(i).package_name)) {
                                crossPromoApps.add(app.appDatas.get(i));
                            }
                        }
                    }

                    if (app != null && app.statuscode) {
                        // Example: with update_app 1 and a server version code of 12 against an
                        // installed 10, the pending rate-us and load callbacks are removed and the
                        // update dialog opens.
                        if (app.update_app == 1 || app.update_app == 2) {
                            if (app.current_version_code > AppUtils.getVersionCode(getActivityContext())) {
                                handler.removeCallbacks(rateUsRunnable);
                                handler.removeCallbacks(loadAppDataRunnable);

                                showUpdateDialog(getActivityContext(), app.update_app, app.update_url);
                            }
                        }
                    }

                    // Runs for any non-empty response, even when statuscode is false, and then
                    // uses the values already in preferences.
                    loadAds();
                }
            } catch (Exception ex) {
                ErrorReporter.logException(ex);
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
        }


        @Override
        public void onFailure(int status, Header[] headers, byte[] responseBody, Throwable error) {
            // A failed request is only logged and is not retried.
            ErrorReporter.logDebug(tag, "error:" + error.getMessage());
        }
    }

    // An update type of 2 closes the activity when the update is declined
    public void showUpdateDialog(final Activity activity, final int updateType, final String updateUrl) {
        try {

            // An open dialog is dismissed and cleared so that two update dialogs never stack.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }

            // It cannot be cancelled and does not auto-dismiss, so the user must tap a button, and
            // each button listener dismisses the dialog itself.
            dialog = new AppDialog.DialogBuilder(AppUtils.getDialogThemeWrapper(activity)).setTitleRes(R.string.app_update_title)
                    .setMessageRes(R.string.app_update_msg)
                    .setPositiveText(R.string.btn_update)
                    .setNegativeText(R.string.btn_cancel)
                    .setPositiveColor(R.color.bg_theme_system)
                    .setNegativeColor(R.color.bg_theme_system)
                    .setCancelable(false)
                    .setAutoDismiss(false)
                    .setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onPositive(AppDialog dialog) {
                            try {
                                dialog.dismiss();

                                if (updateUrl != null && updateUrl.length() > 0) {
                                    try {
                                        // Request code 108 makes the return from the update page
                                        // go through maybeShowInterstitialOnStart. A null or empty URL falls
                                        // back to the market page.
                                        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)), 108);
                                    } catch (Exception ex) {
                                        ErrorReporter.logException(ex);
                                    }
                                } else
                                    ShareHelper.openMarketPage(getActivityContext());
                            } catch (Exception ex) {
                                ErrorReporter.logException(ex);
                            }
                        }

                        @Override
                        public void onNegative(AppDialog dialog) {
                            try {
                                dialog.dismiss();
                                // Type 1 only closes the dialog; type 2 also finishes the activity
                                // passed in.
                                if (updateType == 2) {
                                    activity.finish();
                                }
                            } catch (Exception ex) {
                                ErrorReporter.logException(ex);
                            }
                        }
                    }).build();
            dialog.show();
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }

    public void onClickRateUs(View view) {
        try {
            // Rating, sharing and feedback all need a network. Without one, a short message is
            // shown and nothing else happens.
            if (!AppUtils.isNetworkAvailable(getActivityContext())) {
                permissionHelper.showMessage(getActivityContext(), getString(R.string.connection_not_available));
            } else {
                AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Splash", getString(R.string.btn_rate_us));
                // Marks the app as rated, as the dialog's positive button does, so the launch
                // counting stops.
                AppUtils.saveInt(getActivityContext(), "rateus_count", -1);
                ShareHelper.openMarketPage(getActivityContext());
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    public void onClickShareApp(View view) {
        try {
            if (!AppUtils.isNetworkAvailable(getActivityContext())) {
                permissionHelper.showMessage(getActivityContext(), getString(R.string.connection_not_available));
            } else {
                AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Splash", getString(R.string.shareapp));
                ShareHelper.shareAppGeneric(getActivityContext());
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    public void onClickFeedback(View view) {
        try {
            if (!AppUtils.isNetworkAvailable(getActivityContext())) {
                permissionHelper.showMessage(getActivityContext(), getString(R.string.connection_not_available));
            } else {
                AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Splash", getString(R.string.send_feedback));
                ShareHelper.sendFeedbackEmail(getActivityContext());
            }
        } catch (Exception ex) {
            ErrorReporter.logException(ex);
        }
    }

    // add_data selects the ad network: 2 for Facebook, 1 for Google
    private void loadAds(){
        // Any other add_data value, including the default 0, loads no ad. An empty id for the
        // chosen network also loads nothing.
        if (AppUtils.getInt(getActivityContext(), "add_data", 0) == 2) {
            if (AppUtils.getString(getActivityContext(), "facebook_native_id", "").length() != 0) {
                loadFacebookAd();
            }
        } else if (AppUtils.getInt(getActivityContext(), "add_data", 0) == 1) {
            if (AppUtils.getString(getActivityContext(), "google_native_id", "").length() != 0) {
                loadGoogleAd();
            }
        }
    }

    private void loadFacebookAd() {
        // The manager is created to request a single native ad for the stored Facebook id.
        facebookAdsManager = new NativeAdsManager(this, AppUtils.getString(getActivityContext(), "facebook_native_id", ""), 1);
        facebookAdsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdError(AdError adError) {
                try {
                    AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Facebook", "Native Failed To ReceiveAd");
                } catch (Exception ex) {
                    ErrorReporter.logException(ex);
                }
            }

            @Override
            public void onAdsLoaded() {
                ErrorReporter.logDebug(tag, "onAdLoaded : ");
                try {
                    AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Facebook", "Native Install Add Displayed");

                    // The logo fades from opaque to transparent over 500 ms. fillAfter keeps it
                    // invisible until onAnimationEnd sets it to GONE.
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0);
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setDuration(500);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            splashLogo.setVisibility(View.GONE);
                            // An earlier scroll view is removed first so that repeated loads do
                            // not stack ad views in the placeholder.
                            if (nativeAdScrollView != null) adPlaceholder.removeView(nativeAdScrollView);

                            nativeAdScrollView = new NativeAdScrollView(getActivityContext(), facebookAdsManager, NativeAdView.Type.HEIGHT_120);
                            adPlaceholder.addView(nativeAdScrollView);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    splashLogo.startAnimation(alphaAnimation);
                } catch (Exception ex) {
                    ErrorReporter.logException(ex);
                }
            }
        });

        facebookAdsManager.loadAds(NativeAd.MediaCacheFlag.ALL);
        facebookAdsManager.loadAds();
    }

    private boolean nativeAdLoaded = false;

    private void loadGoogleAd() {
        ErrorReporter.logDebug(tag, "google_native_id:" + AppUtils.getString(getActivityContext(), "google_native_id", ""));
        // nativeAdLoaded gates pause and resume. It is reset here so those calls touch only a view
        // that has loaded.
        nativeAdLoaded = false;
        googleAdView = new NativeExpressAdView(this);
        googleAdView.setAdUnitId(AppUtils.getString(getActivityContext(), "google_native_id", ""));
        // Requests a native express ad 320 wide by 150 high in dp.
        googleAdView.setAdSize(new AdSize(320, 150));

        // The two device ids from ShareHelper are registered as test devices on every request.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(ShareHelper.testDeviceIdOne)
                .addTestDevice(ShareHelper.testDeviceIdTwo)
                .build();
        googleAdView.loadAd(adRequest);

        googleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                ErrorReporter.logDebug(tag, "onAdFailedToLoad : " + errorCode);

                try {
                    // Clearing the flag on failure stops onResume and onPause from calling into a
                    // view without an ad.
                    nativeAdLoaded = false;
                    AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Start App", "Native Failed To ReceiveAd");
                } catch (Exception ex) {
                    ErrorReporter.logException(ex);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                ErrorReporter.logDebug(tag, "onAdLoaded : ");

                try {
                    nativeAdLoaded = true;
                    AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Start App", "Native Install Add Displayed");

                    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0);
                    alphaAnimation.setFillAfter(true);
                    alphaAnimation.setDuration(500);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            splashLogo.setVisibility(View.GONE);
                            // removeAllViews clears any earlier ad from the placeholder before the
                            // new view is added.
                            adPlaceholder.removeAllViews();
                            adPlaceholder.addView(googleAdView);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    splashLogo.startAnimation(alphaAnimation);
                } catch (Exception ex) {
                    ErrorReporter.logException(ex);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                try {
                    AnalyticsTracker.trackEvent(getActivityContext(), "Google Play Store", "Start App", "Native Add Clicked");
                } catch (Exception ex) {
                    ErrorReporter.logException(ex);
                }
            }
        });
    }

    private ArrayList<AppData> crossPromoApps = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // The list is filled only by AppDataCallback, so it stays empty until a config fetch
        // succeeds with promoted apps.
        if (crossPromoApps.size() > 0) {
            // The list is shuffled and its first entry taken, so each back press can offer a
            // different app.
            Collections.shuffle(crossPromoApps);
            Collections.shuffle(crossPromoApps);

            String banner_image_url = "";

            // The banner image is used when one is present; otherwise the app icon URL is shown.
            if (crossPromoApps.get(0).banner_url != null && crossPromoApps.get(0).banner_url.length() > 0) {
                banner_image_url = crossPromoApps.get(0).banner_url;
            } else {
                banner_image_url = crossPromoApps.get(0).app_icon_url;
            }

            showCrossPromoDialog(getActivityContext(), banner_image_url, crossPromoApps.get(0).app_name, crossPromoApps.get(0).package_name);

        } else {
            // A second back press within the delay exits
            if (Throttle.isBlocked()) {
                // Example: the first press blocks for 3000 ms and shows the exit toast, and a
                // second press within those 3 s reaches the default back handling.
                super.onBackPressed();
            } else {
                Throttle.blockFor(3000);
                Toast.makeText(getActivityContext(), getString(R.string.exit_msg), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showCrossPromoDialog(final Activity activity, String imageUrl, String appName, final String packageName) {
        try {
            // Any current dialog, update or promo, is dismissed before it is replaced.
            if (dialog != null) dialog.dismiss();

            dialog = new AppDialog.DialogBuilder(AppUtils.getDialogThemeWrapper(activity)).setCustomView(R.layout.dialog_app_install, true)
                    .setAutoDismiss(false)
                    .setCancelable(false)
                    .setPositiveText(R.string.btn_lets_go)
                    .setNegativeText(R.string.btn_no_thanks)
                    .setPositiveColor(R.color.bg_theme_system)
                    .setNegativeColor(R.color.colorAccent)
                    .setListener(new AppDialog.DialogListener() {
                        @Override
                        public void onPositive(AppDialog dialog) {
                            try {
                                // SplashActivity.this.dialog names the field, because the
                                // listener's parameter of the same name shadows it.
                                if (SplashActivity.this.dialog != null) SplashActivity.this.dialog.dismiss();
                                ShareHelper.openMarketPageFor(activity, packageName);
                                // Both buttons finish the activity, so while promoted apps exist,
                                // back press leaves only through this dialog.
                                activity.finish();
                            } catch (Exception ex) {
                                ErrorReporter.logException(ex);
                            }
                        }

                        @Override
                        public void onNegative(AppDialog dialog) {
                            try {
                                if (SplashActivity.this.dialog != null) SplashActivity.this.dialog.dismiss();
                                activity.finish();
                            } catch (Exception ex) {
                                ErrorReporter.logException(ex);
                            }
                        }
                    }).build();


            // The custom view comes from dialog_app_install. When it is present, the image is
            // loaded by ImageLoader and the title text is built from both app names.
            View layout = dialog.getCustomView();
            if (layout != null) {
                ImageView myImage = (ImageView) layout.findViewById(R.id.crop_photo);
                imageLoader.displayImage(imageUrl, myImage);

                TextView textViewTitle = (TextView) layout.findViewById(R.id.textViewTitle);
                // The formatted string is parsed with Html.fromHtml, so markup in the resource or
                // in appName is rendered.
                textViewTitle.setText(Html.fromHtml(String.format(getString(R.string.try_new_app), getString(R.string.app_name), appName)));
            }

            dialog.show();
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
    }
}
