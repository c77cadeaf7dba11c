/*
 * Launches the app the way the launcher does, against the stub server, and checks what the splash
 * screen stores. The activity class comes from the manifest's launch intent. The test then idles
 * until the add_data preference appears and prints the splash view tree. It checks the ad, layout
 * and category settings taken from the server response, the user agent, and that a notification
 * alarm was scheduled.
 */
package com.uk.sachikahani;

import static com.uk.sachikahani.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.uk.sachikahani.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start, as a user launches it; it prints what the splash shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsAndLoadsAppData() throws Exception {
        startServer();
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // The class is resolved from the launch intent instead of being named, so the instanceof
        // check below confirms that the entry point really is the splash.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        SharedPreferences prefs = context().getSharedPreferences(context().getPackageName(), 0);
        // add_data shows that the server response has been stored. The extra idle lets the
        // remaining work finish before the preferences are read.
        idleUntil(() -> prefs.contains("add_data"));
        idleFor(1000);
        System.out.println(describe(splash.getWindow().getDecorView(), ""));

        assertTrue(splash instanceof SplashActivity);
        assertEquals(2, prefs.getInt("add_data", 0));
        assertEquals("fb-banner-1", prefs.getString("facebook_banner_id", null));
        assertEquals("g-native-1", prefs.getString("google_native_id", null));
        assertEquals(3, prefs.getInt("interstitial_position", 0));
        assertEquals(2, prefs.getInt("direct_position", 0));
        assertTrue(prefs.getBoolean("rotate_data", false));
        assertTrue(prefs.getBoolean("disclaimer_data", false));
        assertEquals("1", prefs.getString("category_id", null));
        assertTrue(prefs.getString("screen_information", "").contains(" X "));
        assertTrue(prefs.getString("USER_AGENT", "").endsWith("(1;1.0)"));
        AlarmManager alarms = (AlarmManager) context().getSystemService(android.content.Context.ALARM_SERVICE);
        // Milliseconds left until the scheduled notification.
        long at = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // Between 6 hours (6 × 3,600,000 ms) and 4 days (4 × 24 × 3,600,000 ms) ahead.
        assertTrue(at > 6 * 3600_000L && at < 4 * 24 * 3600_000L);
    }
}
