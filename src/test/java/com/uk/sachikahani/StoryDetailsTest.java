/*
 * Robolectric tests for StoryDetailsActivity build it from an Intent whose "data" extra is a
 * StoryResponse serialized with Gson. Buttons are found by their shown text through a recursive
 * walk of the view tree, and menu items are clicked through the shadow activity. The tests check
 * the title, text and image, text-size stepping, the text each share button sends, finishing when
 * no story is given, and the menu's cache clearing, notification frequency and disclaimer item.
 * State is read from the package-named preferences and the AlarmManager shadow.
 */
package com.uk.sachikahani;

import static com.uk.sachikahani.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.objects.StoryResponse;
import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The story details screen: the story, text size, sharing and its own menu items. */
@RunWith(RobolectricTestRunner.class)
public class StoryDetailsTest {

    /**
     * Only title, description, short_description and image are set. The JSON carries
     * StoryResponse's field names.
     */
    private static StoryDetailsActivity open(String shortText, String image) {
        StoryResponse s = new StoryResponse();
        s.s_title = "Title";
        s.description = "Text";
        s.short_description = shortText;
        s.image = image;
        Intent i = new Intent(context(), StoryDetailsActivity.class).putExtra("data", new Gson().toJson(s));
        return Robolectric.buildActivity(StoryDetailsActivity.class, i).setup().get();
    }

    /**
     * Searches depth first for a Button whose text equals the string. Other view types with that
     * text are skipped, and null is returned when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static void tap(Activity a, int text) {
        // performClick returns false when the button has no click listener, which fails the
        // assertion; a missing button throws a NullPointerException instead.
        assertTrue(find(a.getWindow().getDecorView(), a.getString(text)).performClick());
    }

    private static void assertSizes(Activity a, float desc) {
        // Sizes are compared in pixels as sp times scaledDensity, for example 24 sp at a
        // scaledDensity of 2 is 48 px. The title is expected 8 sp larger than the text.
        float sp = context().getResources().getDisplayMetrics().scaledDensity;
        assertEquals(desc * sp, ((TextView) a.findViewById(R.id.txtdesc)).getTextSize(), 0.01f);
        assertEquals((desc + 8) * sp, ((TextView) a.findViewById(R.id.txttitle)).getTextSize(), 0.01f);
    }

    private static String chooserText(Activity a) {
        // The next started intent must be a chooser around an ACTION_SEND; its text is returned.
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, s.getAction());
        return s.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String storeUrl() {
        // Fills store_web_url with this package name, giving the link the share texts end with.
        return context().getString(R.string.store_web_url, context().getPackageName());
    }

    private static SharedPreferences prefs() {
        return context().getSharedPreferences(context().getPackageName(), 0);
    }

    @Test
    public void showsTitleTextAndImage() throws Exception {
        startServer();
        StoryDetailsActivity a = open("s", "http://127.0.0.1:8089/images/story1.png");
        assertEquals("Title", ((TextView) a.findViewById(R.id.txttitle)).getText().toString());
        assertEquals("Text", ((TextView) a.findViewById(R.id.txtdesc)).getText().toString());
        ImageView img = a.findViewById(R.id.img);
        assertEquals(View.VISIBLE, img.getVisibility());
        // story1.png is 64 px wide, the placeholder 48
        idleUntil(() -> img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap().getWidth() == 64);
        // An empty image field hides the image view.
        assertEquals(View.GONE, open("s", "").findViewById(R.id.img).getVisibility());
    }

    @Test
    public void textSizeButtonsStepByFourWithinBounds() {
        // The size starts at 24, each plus adds 4 up to 44, and each minus takes 4 down to 12. So
        // five more pluses from 28 stop at 44 rather than 48, and eight minuses from 40 stop at 12
        // rather than 8.
        StoryDetailsActivity a = open("", "");
        assertSizes(a, 24);
        tap(a, R.string.txt_plus);
        assertSizes(a, 28);
        for (int i = 0; i < 5; i++) tap(a, R.string.txt_plus);
        assertSizes(a, 44);
        tap(a, R.string.txt_minus);
        assertSizes(a, 40);
        for (int i = 0; i < 8; i++) tap(a, R.string.txt_minus);
        assertSizes(a, 12);
    }

    @Test
    public void whatsAppAndShareSendShortTextOrTheAppShare() {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.whatsapp";
        // A resolver entry for text/plain ACTION_SEND lets txt_whatsapp address that package
        // directly instead of going through a chooser.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), ri);
        StoryDetailsActivity a = open("Short", "");
        tap(a, R.string.txt_whatsapp);
        Intent w = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, w.getAction());
        assertEquals("com.whatsapp", w.getPackage());
        // The sent text is the short description, a newline, then the store link.
        assertEquals("Short\n" + storeUrl(), w.getStringExtra(Intent.EXTRA_TEXT));
        tap(a, R.string.txt_copy);
        assertEquals("Short\n" + storeUrl(), chooserText(a));
        // With an empty short description, both buttons send share_app_text (app name and store
        // link) through a chooser, even though the package resolves.
        String app = context().getString(R.string.share_app_text, context().getString(R.string.app_name), storeUrl());
        StoryDetailsActivity b = open("", "");
        tap(b, R.string.txt_whatsapp);
        assertEquals(app, chooserText(b));
        tap(b, R.string.txt_copy);
        assertEquals(app, chooserText(b));
    }

    @Test
    public void missingStoryFinishesAndSharesTheApp() {
        // Without the data extra the activity finishes at once, yet its buttons still work and
        // share the app link.
        Activity a = Robolectric.buildActivity(StoryDetailsActivity.class).setup().get();
        assertTrue(a.isFinishing());
        tap(a, R.string.txt_whatsapp);
        assertTrue(chooserText(a).endsWith(storeUrl()));
    }

    @Test
    public void menuClearsCacheSetsFrequencyAndShowsDisclaimerByFlag() {
        StoryDetailsActivity a = open("", "");
        // Clearing the cache also records today under last_user_update, the key the splash's
        // weekly clean-up reads.
        shadowOf(a).clickMenuItem(R.id.tvClearCache);
        assertEquals(a.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        assertEquals(today, prefs().getString("last_user_update", null));
        AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // Item 0 turns push off and leaves no alarm, while item 1 turns it on and schedules
        // exactly one.
        pickFrequency(a, 0);
        assertFalse(prefs().getBoolean("send_push", true));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        pickFrequency(a, 1);
        assertTrue(prefs().getBoolean("send_push", false));
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        // The disclaimer item stays hidden until disclaimer_data is true. commit writes the flag
        // before the menu is built again.
        assertFalse(disclaimerShown(a));
        prefs().edit().putBoolean("disclaimer_data", true).commit();
        assertTrue(disclaimerShown(a));
    }

    private static void pickFrequency(Activity a, int item) {
        shadowOf(a).clickMenuItem(R.id.tvSettingNotification);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static boolean disclaimerShown(Activity a) {
        // Fills a fresh empty menu through onCreateOptionsMenu, so each call reflects the current
        // preferences.
        Menu m = new PopupMenu(a, a.findViewById(R.id.img)).getMenu();
        a.onCreateOptionsMenu(m);
        return m.findItem(R.id.txt_disclaimer).isVisible();
    }
}
