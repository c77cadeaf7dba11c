/*
 * Drives DashboardActivity against the stub server with category 1. Loading is awaited through the
 * thread pool of the activity's current story request. The tests cover paging on scroll, when the
 * scroll listener may start a request, the options menu, the notification-frequency dialog and the
 * storage and location permission prompts. prefs() and assertStarts are shared with DisclaimerTest
 * through a static import.
 */
package com.uk.sachikahani;

import static android.Manifest.permission.*;
import static com.uk.sachikahani.DisclaimerTest.*;
import static com.uk.sachikahani.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.uk.sachikahani.util.RequestCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

/** The story list, its menu and its permission prompts. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private DashboardActivity dash;
    private ListView list;

    private void launch() throws Exception {
        startServer();
        // The category is stored before the activity is built, so it is in place when the activity
        // starts.
        prefs().edit().putString("category_id", "1").commit();
        dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        list = dash.findViewById(R.id.lststory);
        awaitLoad();
    }

    /**
     * Reads the pool of whichever request is current when called, so it must run after the request
     * being awaited has been created. The extra idle lets the results reach the list.
     */
    private void awaitLoad() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) dash.storyRequest.getThreadPool();
        idleUntil(() -> pool.getCompletedTaskCount() > 0);
        idleFor(200);
    }

    /**
     * Selecting the last row makes the scroll listener ask for the next page.
     */
    private void scrollToEnd() throws Exception {
        list.setSelection(list.getCount() - 1);
        idleFor(100);
        awaitLoad();
    }

    /**
     * Returns the activity the menu item started, or null if none was started.
     */
    private Intent menu(int id) {
        shadowOf(dash).clickMenuItem(id);
        return shadowOf(dash).getNextStartedActivity();
    }

    private String[] asked() {
        return shadowOf(dash).getLastRequestedPermission().requestedPermissions;
    }

    private static String title(JsonElement story) {
        return story.getAsJsonObject().get("s_title").getAsString();
    }

    /**
     * Opens the frequency dialog, checks that its items match the freq_notification array and that
     * the given index is checked, then picks one item. As used below, index 0 turns notifications
     * off and index 1 turns them on.
     */
    private void frequency(int checked, int pick) {
        shadowOf(dash).clickMenuItem(R.id.tvSettingNotification);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(context().getResources().getTextArray(R.array.freq_notification), shadowOf(d).getItems());
        assertEquals(checked, d.getListView().getCheckedItemPosition());
        shadowOf(d).clickOnItem(pick);
    }

    @Test
    public void listsStoriesPageByPage() throws Exception {
        // Reads the same file the stub server serves. The array under "1" matches the stored
        // category, so rows can be compared by position.
        JsonArray data = JsonParser.parseReader(new FileReader("stubs/server/data/stories.json", StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("1");
        launch();
        assertEquals(10, list.getCount());
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.row_title);
            // Row i on screen shows the story at the first visible position plus i.
            assertEquals(title(data.get(list.getFirstVisiblePosition() + i)), row.getText().toString());
        }
        scrollToEnd();
        assertEquals(20, list.getCount());
        scrollToEnd();
        // Pages hold 10 stories, so the count goes 10, 20 and then 23 when the data runs out.
        assertEquals(23, list.getCount());
        scrollToEnd();
        Object last = dash.storyRequest;
        scrollToEnd();
        // Once a scroll past the last story has been handled, another scroll starts no new request
        // and the count stays at 23.
        assertSame(last, dash.storyRequest);
        assertEquals(23, list.getCount());

        // Clicking position 12 opens the story details for a result and passes that story as JSON
        // in the data extra.
        list.performItemClick(null, 12, 12);
        IntentForResult started = shadowOf(dash).getNextStartedActivityForResult();
        assertStarts(StoryDetailsActivity.class, started.intent);
        assertEquals(RequestCodes.requestCodeMarket, started.requestCode);
        assertEquals(title(data.get(12)), title(JsonParser.parseString(started.intent.getStringExtra("data"))));
    }

    @Test
    public void scrollLoadsOnlyAtTheBottomOnceAtATimeAndOnline() throws Exception {
        launch();
        Object first = dash.storyRequest;
        // The arguments are first visible, visible count and total. 0 + 4 < 10 is not the bottom,
        // so no request starts. 6 + 4 = 10 reaches it, so a new request starts.
        dash.scrollListener.onScroll(list, 0, 4, 10);
        assertSame(first, dash.storyRequest);
        dash.scrollListener.onScroll(list, 6, 4, 10);
        Object second = dash.storyRequest;
        assertNotSame(first, second);
        // While a load is still running, another bottom scroll starts nothing.
        dash.scrollListener.onScroll(list, 6, 4, 10);
        assertSame(second, dash.storyRequest);
        awaitLoad();
        assertEquals(20, list.getCount());
        // Offline, a bottom scroll starts nothing. Back online, the same scroll starts a request.
        online(false);
        dash.scrollListener.onScroll(list, 16, 4, 20);
        assertSame(second, dash.storyRequest);
        online(true);
        dash.scrollListener.onScroll(list, 16, 4, 20);
        assertNotSame(second, dash.storyRequest);
    }

    @Test
    public void menuItems() throws Exception {
        launch();
        shadowOf(dash).clickMenuItem(R.id.tvClearCache);
        assertEquals(dash.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
        // Clearing the cache also stores today's date as dd-MM-yyyy in last_user_update.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), prefs().getString("last_user_update", null));

        Intent rate = menu(R.id.tvSettingRateus);
        // Opening the store page sets rateus_count to -1.
        assertEquals(-1, prefs().getInt("rateus_count", 0));
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(dash.getString(R.string.store_market_url, dash.getPackageName()), rate.getDataString());

        Intent more = menu(R.id.more_from_us);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(dash.getString(R.string.publisher_market_url, dash.getString(R.string.publisher_name)), more.getDataString());

        Intent share = menu(R.id.tell_a_friend_btn);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());

        // The feedback item starts a chooser that wraps a mailto SENDTO intent.
        Intent mail = menu(R.id.send_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        // The disclaimer item's visibility follows disclaimer_data, checked on a fresh menu for
        // each value.
        for (boolean shown : new boolean[]{true, false}) {
            prefs().edit().putBoolean("disclaimer_data", shown).commit();
            Menu m = new RoboMenu();
            dash.onCreateOptionsMenu(m);
            assertEquals(shown, m.findItem(R.id.txt_disclaimer).isVisible());
        }
        assertStarts(DisclaimerActivity.class, menu(R.id.txt_disclaimer));
    }

    @Test
    public void notificationFrequency() throws Exception {
        launch();
        AlarmManager alarms = context().getSystemService(AlarmManager.class);
        // Launch schedules an alarm. Turning notifications off cancels it, and turning them back
        // on sets a new one.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        frequency(1, 0);
        assertFalse(prefs().getBoolean("send_push", true));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        frequency(0, 1);
        assertTrue(prefs().getBoolean("send_push", false));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void permissionPromptsLeadToSettings() throws Exception {
        launch();
        // Launch asks for storage first and marks that first request as done. A second request
        // then shows the settings dialog. After a delay, location is asked with the same pattern.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, asked());
        assertFalse(prefs().getBoolean("firsttime_read_write_permission", true));
        dash.requestStoragePermission();
        assertSettingsDialog(R.string.permission_storage_msg);
        idleFor(3000);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, asked());
        assertFalse(prefs().getBoolean("firsttime_location_permission", true));
        dash.requestLocationPermission();
        assertSettingsDialog(R.string.permission_location_msg);
    }

    private void assertSettingsDialog(int message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dash.getString(message), shadowOf(d).getMessage().toString());
        // The positive button opens this app's details page in system settings.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        Intent settings = shadowOf(dash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + context().getPackageName(), settings.getDataString());
    }

    @Test
    public void grantedOrExplainedPermissionsSkipTheDialog() throws Exception {
        // With location already granted, the delayed location request never happens, so the last
        // request is still the storage one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        launch();
        idleFor(3000);
        assertEquals(WRITE_EXTERNAL_STORAGE, asked()[0]);
        // When a rationale should be shown, the request goes straight to the system prompt for
        // READ_EXTERNAL_STORAGE alone, and no new settings dialog appears.
        shadowOf(context().getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        dash.requestStoragePermission();
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, asked());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
