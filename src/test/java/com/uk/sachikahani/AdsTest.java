/*
 * Each test launches StoryDetailsActivity with its preferences cleared and then seeded with ad
 * settings, plus a minimal story passed as the data extra. Outcomes are checked in two ways: by
 * the view type in the ad container, and by counting FlurryAgent log lines for an event and
 * screen. idleFor lets the work the activity has queued run, including delayed steps. The measurer
 * test builds views and a recycler stub by hand and checks the width and height sums.
 */
package com.uk.sachikahani;

import static com.uk.sachikahani.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.facebook.ads.internal.h.b.ChildMeasurer;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Banners, interstitials and the RecyclerView child measurer, as the story screen drives them. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The preferences file named after the package, in mode 0 (private); launch clears it and
     * store writes to it.
     */
    private static SharedPreferences prefs() {
        return context().getSharedPreferences(context().getPackageName(), 0);
    }

    /**
     * Takes alternating keys and values. Integers and Booleans are stored as such, and any other
     * value is cast to String. For example, store("add_data", 2, "google_banner_id", "g") writes
     * one int and one string.
     */
    private static void store(Object... kv) {
        SharedPreferences.Editor e = prefs().edit();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof Integer) e.putInt(k, (Integer) v);
            else if (v instanceof Boolean) e.putBoolean(k, (Boolean) v);
            else e.putString(k, (String) v);
        }
        // commit writes synchronously, so the values are in place before the next launch creates
        // the activity.
        e.commit();
    }

    private static StoryDetailsActivity launch(Object... kv) {
        // Clearing first keeps each launch free of values left by earlier launches or tests.
        prefs().edit().clear().commit();
        store(kv);
        // The story JSON has an empty image address, so no image is requested.
        Intent i = new Intent(context(), StoryDetailsActivity.class)
                .putExtra("data", "{\"s_title\":\"T\",\"description\":\"D\",\"image\":\"\"}");
        // setup drives the activity through create, start and resume before the test looks at it.
        StoryDetailsActivity a = Robolectric.buildActivity(StoryDetailsActivity.class, i).setup().get();
        idleFor(500);
        return a;
    }

    private static ViewGroup adLayout(StoryDetailsActivity a) {
        return a.findViewById(R.id.adLayout);
    }

    /**
     * Asserts the ad container is visible and holds exactly one child, then returns that child so
     * the caller can check which network's view it is.
     */
    private static View banner(StoryDetailsActivity a) {
        assertEquals(View.VISIBLE, adLayout(a).getVisibility());
        assertEquals(1, adLayout(a).getChildCount());
        return adLayout(a).getChildAt(0);
    }

    /**
     * Counts lines whose message starts with the event name and a space and contains app_screen=
     * with the screen name. A line starting Banner Add Displayed and containing
     * app_screen=Facebook counts for ("Banner Add Displayed", "Facebook").
     */
    private static int events(String event, String screen) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.startsWith(event + " ") && item.msg.contains("app_screen=" + screen)) n++;
        }
        return n;
    }

    /**
     * The date offset days from now, in dd-MM-yyyy and the default locale; day(-1) is yesterday,
     * day(0) today.
     */
    private static String day(int offset) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                .format(new java.util.Date(System.currentTimeMillis() + offset * 86400_000L));
    }

    @Test
    public void bannerNetworkFollowsAddData() {
        // add_data 2 with a Facebook id gives a Facebook AdView, and add_data 1 with a Google id
        // gives a Google AdView.
        assertTrue(banner(launch("add_data", 2, "facebook_banner_id", "fb-b")) instanceof com.facebook.ads.AdView);
        assertEquals(1, events("Banner Add Displayed", "Facebook"));
        assertTrue(banner(launch("add_data", 1, "google_banner_id", "g-b")) instanceof com.google.android.gms.ads.AdView);
        // add_data 0 gives a StartApp Banner even when a Facebook id is stored. A chosen network
        // whose own id is empty also falls back to the Banner, whatever the other network's id is.
        assertTrue(banner(launch("add_data", 0, "facebook_banner_id", "fb-b")) instanceof Banner);
        assertTrue(banner(launch("add_data", 2, "facebook_banner_id", "", "google_banner_id", "g")) instanceof Banner);
        assertTrue(banner(launch("add_data", 1, "google_banner_id", "", "facebook_banner_id", "f")) instanceof Banner);
    }

    @Test
    public void failedBannerFallsBackToStartApp() {
        StoryDetailsActivity a = launch("add_data", 2, "facebook_banner_id", "fb-b");
        // With both ids cleared after launch, the Facebook reload must end in a Banner and log one
        // Facebook failure.
        store("facebook_banner_id", "", "google_banner_id", "");
        a.loadFacebookBanner();
        idleFor(500);
        assertTrue(banner(a) instanceof Banner);
        assertEquals(1, events("Banner Failed To ReceiveAd", "Facebook"));
        // The Google reload also ends in a Banner, and the test expects exactly one failure logged
        // for Start App.
        a.loadGoogleBanner();
        idleFor(500);
        assertTrue(banner(a) instanceof Banner);
        assertEquals(1, events("Banner Failed To ReceiveAd", "Start App"));
        // With StartAppSDK.initialized false the last fallback fails too, so the container must be
        // gone and empty; finally restores the flag for later tests.
        StartAppSDK.initialized = false;
        try {
            a.loadFacebookBanner();
            idleFor(500);
            assertEquals(View.GONE, adLayout(a).getVisibility());
            assertEquals(0, adLayout(a).getChildCount());
        } finally {
            StartAppSDK.initialized = true;
        }
    }

    @Test
    public void loadedBannerHidesForThreeSecondsOnRotate() {
        // Each case is rotate_position, rotate_data and whether the banner should hide. Only
        // rotate_position 1 with rotate_data false hides it.
        Object[][] cases = {{1, false, true}, {1, true, false}, {0, false, false}};
        for (Object[] c : cases) {
            StoryDetailsActivity a = launch("add_data", 2, "facebook_banner_id", "fb-b",
                    "rotate_position", c[0], "rotate_data", c[1]);
            a.rotateAd();
            idleFor(100);
            // The visibility is checked at 100 ms and again at 2900 ms (100 + 2800), both inside
            // the three seconds. The check after a further 200 ms expects a Facebook banner
            // showing again in every case.
            int hidden = (Boolean) c[2] ? View.GONE : View.VISIBLE;
            assertEquals(hidden, adLayout(a).getVisibility());
            idleFor(2800);
            assertEquals(hidden, adLayout(a).getVisibility());
            idleFor(200);
            assertTrue(banner(a) instanceof com.facebook.ads.AdView);
        }
    }

    @Test
    public void interstitialShowsWhenCountersAllow() {
        // With interstitial_position 2, launch and 1.5 s of idling show no interstitial; one
        // onClickTextPlus call then shows exactly one Facebook interstitial.
        StoryDetailsActivity a = launch("add_data", 2, "facebook_interstitial_id", "fb-i", "interstitial_position", 2);
        idleFor(1500);
        assertEquals(0, events("Interstitial Add Displayed", "Facebook"));
        a.onClickTextPlus(null);
        idleFor(500);
        assertEquals(1, events("Interstitial Add Displayed", "Facebook"));

        // add_data 1 with a Google interstitial id and direct_position 1:
        // maybeShowInterstitialOnStart is expected to log a Start App interstitial.
        a = launch("add_data", 1, "google_interstitial_id", "g-i", "direct_position", 1);
        a.maybeShowInterstitialOnStart();
        idleFor(500);
        assertEquals(1, events("Interstitial Add Displayed", "Start App"));
    }

    @Test
    public void interstitialWithoutIdFallsBackByDate() {
        // With an empty Facebook interstitial id and last_user_update_data set to yesterday,
        // resumes fall back to Start App.
        StoryDetailsActivity a = launch("add_data", 2, "facebook_interstitial_id", "",
                "interstitial_position", 1, "last_user_update_data", day(-1));
        idleFor(1500);
        // Repeats resumes until a Start App interstitial shows, at most 40 times. On each round
        // the stored date must stay yesterday and no rewarded ad may appear; if none shows within
        // 40 rounds, the final assert fails.
        for (int i = 0; i < 40 && events("Interstitial Add Displayed", "Start App") == 0; i++) {
            a.maybeShowInterstitialOnResume();
            idleFor(500);
            assertEquals(day(-1), prefs().getString("last_user_update_data", null));
            assertEquals(0, events("Rewarded Add Displayed", "Start App"));
        }
        assertEquals(1, events("Interstitial Add Displayed", "Start App"));

        // Clears the log so the second half counts its events from zero.
        ShadowLog.clear();
        store("last_user_update_data", day(-3));
        // With the date three days back, resumes repeat until the stored date becomes today. No
        // interstitial may show in those rounds, and exactly one rewarded ad must have shown by
        // the end.
        for (int i = 0; i < 40 && !day(0).equals(prefs().getString("last_user_update_data", null)); i++) {
            assertEquals(0, events("Rewarded Add Displayed", "Start App"));
            a.maybeShowInterstitialOnResume();
            idleFor(500);
            assertEquals(0, events("Interstitial Add Displayed", "Start App"));
        }
        assertEquals(day(0), prefs().getString("last_user_update_data", null));
        assertEquals(1, events("Rewarded Add Displayed", "Start App"));
    }

    @Test
    public void measuresRecyclerChildWithMargins() {
        // The width spec is exactly 500; the height spec is at most 300.
        int w = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        View fixed = new View(context());
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(100, 40);
        lp.setMargins(8, 3, 8, 5);
        fixed.setLayoutParams(lp);
        // A fixed 100 by 40 child with margins 8, 3, 8, 5 gives 100 + 8 + 8 = 116 wide and 40 + 3
        // + 5 = 48 high.
        assertArrayEquals(new int[]{116, 48}, new ChildMeasurer().measureChild(fixed, w, h));

        View full = new View(context());
        // MATCH_PARENT against an exact 500 gives 500, plus margins 1 and 3 makes 504; the height
        // of 20 plus margins 2 and 4 makes 26.
        RecyclerView.LayoutParams lp2 = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
        lp2.setMargins(1, 2, 3, 4);
        full.setLayoutParams(lp2);
        List<View> given = new ArrayList<>();
        RecyclerView.Recycler recycler = new RecyclerView.Recycler() {
            public View getViewForPosition(int position) {
                return position == 1 ? full : fixed;
            }

            // Remeasuring to zero on hand-back proves that the sizes were read before the view was
            // recycled.
            public void recycleView(View view) {
                given.add(view);
                view.measure(0, 0);
            }
        };
        assertArrayEquals(new int[]{504, 26}, new ChildMeasurer().measureChild(recycler, 1, w, h));
        // Only the view at position 1 was handed back, once.
        assertEquals(List.of(full), given);
    }
}
