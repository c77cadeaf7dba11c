/*
 * Runs the disclaimer consent flow between the splash and the story list, plus the standalone
 * disclaimer page. The start button on the splash opens the consent screen for a result only while
 * disclaimer_data is true and accept_disclaimer_offer has not been set to false. Otherwise it
 * opens the dashboard directly. On the consent screen, the terms row appears once the page has
 * finished loading, and accepting needs the terms row toggled on. Acceptance stores false in
 * accept_disclaimer_offer, and only an OK result makes the splash go on to the dashboard.
 */
package com.uk.sachikahani;

import static android.Manifest.permission.*;
import static android.app.Activity.*;
import static com.uk.sachikahani.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import com.desi.hindi.kahani.sachchi.kahaniya.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The disclaimer consent before the story list, and the disclaimer page. */
@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

    static SharedPreferences prefs() {
        return context().getSharedPreferences(context().getPackageName(), 0);
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static DisclaimerWebActivity consent() {
        return launch(DisclaimerWebActivity.class, null);
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.webViewTerms);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static Intent start(SplashActivity splash) {
        click(splash, R.id.lyStart);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Compares only the target class name of the intent's component.
     */
    static void assertStarts(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    private static SplashActivity splash() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        return launch(SplashActivity.class, null);
    }

    @Test
    public void consentOpensTheStoryList() {
        prefs().edit().putBoolean("disclaimer_data", true).commit();
        SplashActivity splash = splash();
        Intent asked = start(splash);
        // Starts the consent screen with the exact intent the splash sent, as the system would.
        DisclaimerWebActivity d = launch(DisclaimerWebActivity.class, asked);
        String url = shadowOf(web(d)).getLastLoadedUrl();
        assertTrue(url.endsWith("disclaimer.html"));
        // The terms row stays hidden until the page reports that it has finished loading.
        assertEquals(View.GONE, d.findViewById(R.id.lay_terms).getVisibility());
        shadowOf(web(d)).getWebViewClient().onPageFinished(web(d), url);
        assertEquals(View.VISIBLE, d.findViewById(R.id.lay_terms).getVisibility());

        // Accepting before the terms are ticked shows an error toast and keeps the screen open.
        click(d, R.id.btn_accept);
        assertEquals(d.getString(R.string.error_terms_conditions_offer_wall), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
        click(d, R.id.lay_terms);
        click(d, R.id.btn_accept);
        assertTrue(d.isFinishing());
        assertEquals(RESULT_OK, shadowOf(d).getResultCode());
        // Acceptance stores false, which later stops the splash from asking again.
        assertFalse(prefs().getBoolean("accept_disclaimer_offer", true));

        // Hands the consent result back to the splash, which then opens the story list.
        shadowOf(splash).receiveResult(asked, RESULT_OK, null);
        assertStarts(DashboardActivity.class, shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void cancelAndBackDecline() {
        DisclaimerWebActivity d = consent();
        click(d, R.id.lay_terms);
        click(d, R.id.btn_cancel);
        assertTrue(d.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(d).getResultCode());
        d = consent();
        d.onBackPressed();
        assertTrue(d.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(d).getResultCode());
        // Declining leaves the key unset, so it still reads as the default true.
        assertTrue(prefs().getBoolean("accept_disclaimer_offer", true));

        prefs().edit().putBoolean("disclaimer_data", true).commit();
        SplashActivity splash = splash();
        Intent asked = start(splash);
        shadowOf(splash).receiveResult(asked, RESULT_CANCELED, null);
        // After a cancelled consent, the splash starts nothing.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void consentIsAskedOnlyWhileDueAndUntilGiven() {
        DisclaimerWebActivity d = consent();
        click(d, R.id.lay_terms);
        // A second click on the terms row unticks it again, so accept is refused.
        click(d, R.id.lay_terms);
        click(d, R.id.btn_accept);
        assertFalse(d.isFinishing());

        SplashActivity splash = splash();
        // Without disclaimer_data the splash goes straight to the dashboard. With it set, consent
        // is asked until it has been given.
        assertStarts(DashboardActivity.class, start(splash));
        prefs().edit().putBoolean("disclaimer_data", true).commit();
        assertStarts(DisclaimerWebActivity.class, start(splash));
        prefs().edit().putBoolean("accept_disclaimer_offer", false).commit();
        assertStarts(DashboardActivity.class, start(splash));
    }

    @Test
    public void disclaimerPageLoadsOnlyOnline() {
        assertTrue(shadowOf(web(launch(DisclaimerActivity.class, null))).getLastLoadedUrl().endsWith("disclaimer.html"));
        online(false);
        int toasts = 0;
        for (Class<? extends Activity> type : Arrays.asList(DisclaimerActivity.class, DisclaimerWebActivity.class)) {
            Activity a = launch(type, null);
            assertNull(shadowOf(web(a)).getLastLoadedUrl());
            // Offline, neither screen loads the page, and each one shows its own connection toast,
            // so the toast count rises by one per activity.
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertEquals(a.getString(R.string.connection_title), ShadowToast.getTextOfLatestToast());
        }
    }
}
