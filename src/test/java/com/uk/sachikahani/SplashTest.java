/*
 * Robolectric tests drive SplashActivity through its launch, Start button, rate-us and update
 * dialogs, Back handling, share and store buttons, weekly cache clean-up and native ad choice. The
 * tests share one preferences file named after the package. Counters such as rateus_count and
 * flags such as disclaimer_data are seeded before launch() and read back after it. Tests that need
 * backend data go through TestSupport: startServer or answer put the server on port 8089 behind
 * the app-data call, and idleUntil waits for add_data to appear. Timed prompts are stepped with
 * idleFor on the main looper, so each check is tied to how much virtual time has passed.
 */
package com.uk.sachikahani;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.uk.sachikahani.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.facebook.ads.NativeAdScrollView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.uk.sachikahani.util.Throttle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;

/** The splash: Start, rate-us and update prompts, Back, its buttons, the weekly clean-up and its native ad. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * The file is opened in mode 0 (private) and named after the package. The checks on
     * rateus_count, add_data and the other keys only hold if the activity keeps them in this same
     * file.
     */
    private SharedPreferences prefs() {
        return context().getSharedPreferences(context().getPackageName(), 0);
    }

    /**
     * setup() runs the activity through create, start and resume, so whatever those steps post is
     * already queued when this returns. Calling it again makes another live instance that shares
     * the same preferences.
     */
    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /**
     * Grants both storage permissions to the application, so Start skips the permission request
     * and moves on to the network check.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Gives the last AlertDialog shown, or null when none has been shown yet. Each new prompt
     * replaces the one returned here.
     */
    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Runs pending main-looper work before the click, so queued work such as a delayed prompt has
     * run before the button is looked up.
     */
    private void press(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        dialog().getButton(which).performClick();
    }

    private String market(String pkg) {
        return "market://details?id=" + pkg;
    }

    private IntentForResult nextForResult(Activity a) {
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /**
     * Takes the oldest started intent not yet taken, so null means nothing more was started since
     * the last call.
     */
    private Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private void click(Activity a, int text) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view in the window whose text matches the string resource. If no view
        // shows that text, get(0) throws.
        out.get(0).performClick();
    }

    /** Has the backend answer the app-data call with these settings, and the splash load them. */
    private void answer(SplashActivity a, String settings) throws Exception {
        // Each call uses a fresh temp folder, so serve() sees a new directory and restarts the
        // server instead of returning early. For example, settings {add_data:1} is written as
        // {'<package>':{add_data:1}}.
        File dir = Files.createTempDirectory("data").toFile();
        Files.writeString(new File(dir, "apps.json").toPath(), "{'" + a.getPackageName() + "':" + settings + "}");
        serve(dir);
        // Removing add_data first lets the wait below tell a fresh answer from one stored by an
        // earlier load.
        prefs().edit().remove("add_data").apply();
        a.loadAppData();
        // Waits until the load has stored add_data, giving up after the 10 s limit in idleUntil.
        idleUntil(() -> prefs().contains("add_data"));
    }

    @Test
    public void startAsksPermissionThenChecksNetworkAndDisclaimer() {
        SplashActivity a = launch();
        View start = a.findViewById(R.id.lyStart);
        start.performClick();
        // Without storage permission, the first tap only asks for it: the request names external
        // storage, the permission activity is the one start, and nothing else follows.
        assertTrue(shadowOf(a).getLastRequestedPermission().requestedPermissions[0].contains("EXTERNAL_STORAGE"));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(a).getAction());
        assertNull(next(a));

        // With permission granted but both networks down, Start stops at the connection dialog.
        grantStorage();
        online(false);
        start.performClick();
        assertTrue(dialog().isShowing());
        assertEquals(a.getString(R.string.connection_title), shadowOf(dialog()).getTitle().toString());
        assertEquals(a.getString(R.string.connection_not_available), shadowOf(dialog()).getMessage().toString());
        assertNull(next(a));

        online(true);
        // With disclaimer_data set, Start opens the disclaimer for a result instead of the
        // dashboard.
        prefs().edit().putBoolean("disclaimer_data", true).apply();
        start.performClick();
        IntentForResult r = nextForResult(a);
        assertEquals(DisclaimerWebActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(434, r.requestCode);

        // With accept_disclaimer_offer false and disclaimer_data still true, Start goes straight
        // to the dashboard.
        prefs().edit().putBoolean("accept_disclaimer_offer", false).apply();
        start.performClick();
        r = nextForResult(a);
        assertEquals(DashboardActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(9824, r.requestCode);
    }

    @Test
    public void rateUsPromptOnFifthLaunch() {
        // A stored 4 becomes 5 on this launch, which is the count that brings up the prompt.
        prefs().edit().putInt("rateus_count", 4).apply();
        SplashActivity a = launch();
        assertEquals(5, prefs().getInt("rateus_count", 0));
        // The prompt appears between 2.9 s and 3.1 s after launch: there is nothing at 2900 ms,
        // and it shows once another 200 ms pass.
        idleFor(2900);
        assertNull(dialog());
        idleFor(200);
        assertTrue(dialog().isShowing());
        press(BUTTON_POSITIVE);
        // Accepting stores -1 and opens the store page. rateUsCountRules shows that a later launch
        // leaves -1 unchanged and shows no prompt.
        assertEquals(-1, prefs().getInt("rateus_count", 0));
        assertEquals(market(a.getPackageName()), next(a).getDataString());

        prefs().edit().putInt("rateus_count", 4).apply();
        launch();
        idleFor(3100);
        // Declining resets the count to 0, so another five launches are needed before the prompt
        // returns.
        press(BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertEquals(0, prefs().getInt("rateus_count", 0));
    }

    @Test
    public void rateUsCountRules() {
        // Four fresh launches count 1 to 4 and bring no prompt.
        for (int i = 0; i < 4; i++) launch();
        idleFor(3100);
        assertNull(dialog());
        assertEquals(4, prefs().getInt("rateus_count", 0));
        // While offline, the fifth launch shows no prompt.
        online(false);
        launch();
        idleFor(3100);
        assertNull(dialog());
        online(true);
        prefs().edit().putInt("rateus_count", 4).apply();
        // An activity destroyed right after setup still counts its launch (4 to 5), but its
        // pending prompt never appears.
        Robolectric.buildActivity(SplashActivity.class).setup().destroy();
        idleFor(3100);
        assertNull(dialog());
        assertEquals(5, prefs().getInt("rateus_count", 0));
        // -1 is neither incremented nor prompted on launch.
        prefs().edit().putInt("rateus_count", -1).apply();
        launch();
        idleFor(3100);
        assertNull(dialog());
        assertEquals(-1, prefs().getInt("rateus_count", 0));
    }

    @Test
    public void updatePromptButtons() {
        SplashActivity a = launch();
        // showUpdateDialog is called directly. With a URL, the positive button opens that URL for
        // a result; with an empty one, it opens the store page instead.
        a.showUpdateDialog(a, 1, "http://127.0.0.1/app.apk");
        press(BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        IntentForResult r = nextForResult(a);
        assertEquals(Intent.ACTION_VIEW, r.intent.getAction());
        assertEquals("http://127.0.0.1/app.apk", r.intent.getDataString());
        assertEquals(108, r.requestCode);

        a.showUpdateDialog(a, 1, "");
        press(BUTTON_POSITIVE);
        assertEquals(market(a.getPackageName()), next(a).getDataString());

        a.showUpdateDialog(a, 1, "");
        press(BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertFalse(a.isFinishing());
        // The second argument decides what declining does: with 1 the activity stays, and with 2
        // declining also finishes it.
        a.showUpdateDialog(a, 2, "");
        press(BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void updatePromptOnlyForNewerVersionAndAlone() throws Exception {
        // rateus_count 4 would also make this a rate-us launch. The final dialog must still carry
        // the update title.
        prefs().edit().putInt("rateus_count", 4).apply();
        SplashActivity a = launch();
        // update_app 2 with current_version_code 1 gives no dialog, and neither does update_app 0
        // with code 2. Only update_app 2 with code 2 shows one, after the same 3 s delay as the
        // rate-us prompt.
        answer(a, "{update_app:2,current_version_code:1}");
        assertNull(dialog());
        answer(a, "{update_app:0,current_version_code:2}");
        assertNull(dialog());
        answer(a, "{update_app:2,current_version_code:2}");
        idleFor(3100);
        assertEquals(a.getString(R.string.app_update_title), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void backShowsPromotedApp() throws Exception {
        // The server's own data folder holds the two promoted apps mapped below.
        startServer();
        SplashActivity a = launch();
        idleUntil(() -> prefs().contains("add_data"));
        // Maps each app's title text to its package suffix and the image name expected on the
        // server.
        Map<String, String> apps = Map.of("भूत की कहानियाँ", "bhoot promo_banner", "प्रेम कहानियाँ", "prem story3");
        Set<String> seen = new HashSet<>();
        String[] app = null;
        // The app shown can differ between presses, so Back is pressed up to 100 times until both
        // titles have been seen. app keeps the last one shown for the checks after the loop.
        for (int i = 0; i < 100 && seen.size() < 2; i++) {
            a.onBackPressed();
            String title = ((TextView) dialog().findViewById(R.id.textViewTitle)).getText().toString();
            String name = apps.keySet().stream().filter(title::contains).findFirst().get();
            app = apps.get(name).split(" ");
            ImageView img = dialog().findViewById(R.id.crop_photo);
            // The image is loaded from the server's images folder by name; startsWith allows
            // anything after the .png.
            assertTrue(ImageLoader.getInstance().getLoadingUriForView(img).startsWith("http://127.0.0.1:8089/images/" + app[1] + ".png"));
            seen.add(name);
        }
        assertEquals(2, seen.size());
        // Accepting opens the store page of the last app shown and finishes the splash.
        press(BUTTON_POSITIVE);
        Intent i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(market("com.example.kahani." + app[0]), i.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void promotedAppsLeaveOutThisAndInstalledApps() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "x.installed";
        // Registers x.installed with the package manager, so it counts as installed.
        shadowOf(context().getPackageManager()).installPackage(installed);
        SplashActivity a = launch();
        answer(a, "{appDatas:[{app_name:'Self',package_name:'" + a.getPackageName()
                + "'},{app_name:'Installed',package_name:'x.installed'},{app_name:'New',package_name:'x.new'}]}");
        // Over 20 presses only "New" may appear: the entry for this app and the installed one are
        // both left out.
        for (int i = 0; i < 20; i++) {
            a.onBackPressed();
            assertTrue(((TextView) dialog().findViewById(R.id.textViewTitle)).getText().toString().endsWith("New"));
        }
    }

    @Test
    public void backTwiceExits() {
        // While offline, Back shows the exit toast instead of a promoted-app dialog.
        online(false);
        Throttle.blockFor(0);
        SplashActivity a = launch();
        a.onBackPressed();
        assertEquals(a.getString(R.string.exit_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A second Back 3.1 s later only toasts again, while a third within 2.9 s of it finishes
        // the activity. So the exit window lies between those two bounds.
        idleFor(3100);
        a.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
        idleFor(2900);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void buttonsOpenStoreShareFeedbackAndPublisher() {
        SplashActivity a = launch();
        String pkg = a.getPackageName();
        click(a, R.string.btn_rate_us);
        assertEquals(market(pkg), next(a).getDataString());
        // Rating from the button also stores -1, the value that stops the launch prompt.
        assertEquals(-1, prefs().getInt("rateus_count", 0));
        click(a, R.string.shareapp);
        Intent i = next(a);
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        // Share and feedback go through a chooser, and the intent that matters is its
        // EXTRA_INTENT.
        i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertTrue(i.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + pkg));
        click(a, R.string.send_feedback);
        i = next(a);
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        i = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("mailto", i.getData().getScheme());
        click(a, R.string.moreapps);
        i = next(a);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString().startsWith("market://search?q=pub:"));

        // While offline, rate-us, share and feedback each only toast and start nothing. The reset
        // makes sure the toast checked came from this click.
        online(false);
        prefs().edit().putInt("rateus_count", 3).apply();
        for (int t : new int[]{R.string.btn_rate_us, R.string.shareapp, R.string.send_feedback}) {
            ShadowToast.reset();
            click(a, t);
            assertEquals(a.getString(R.string.connection_not_available), ShadowToast.getTextOfLatestToast());
            assertNull(next(a));
        }
        // The offline rate tap left the count at 3, so it was not marked as rated.
        assertEquals(3, prefs().getInt("rateus_count", 0));
    }

    @Test
    public void weeklyCleanUp() {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("dd-MM-yyyy");
        // Dates are written as dd-MM-yyyy, matching what the app stores under last_user_update.
        String today = LocalDate.now().format(f), week = LocalDate.now().minusDays(7).format(f);
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        cache.put("k", b);
        // With no stored date, the launch records today and empties the image memory cache.
        launch();
        assertEquals(today, prefs().getString("last_user_update", null));
        assertNull(cache.get("k"));
        cache.put("k", b);
        // Seven days back is not old enough: the date stays and the cached bitmap survives.
        prefs().edit().putString("last_user_update", week).apply();
        launch();
        assertEquals(week, prefs().getString("last_user_update", null));
        assertSame(b, cache.get("k"));
        // Eight days back triggers the clean-up again, which replaces the date with today and
        // empties the cache.
        prefs().edit().putString("last_user_update", LocalDate.now().minusDays(8).format(f)).apply();
        launch();
        assertEquals(today, prefs().getString("last_user_update", null));
        assertNull(cache.get("k"));
    }

    @Test
    public void disclaimerResultRoutes() {
        grantStorage();
        prefs().edit().putBoolean("disclaimer_data", true).apply();
        SplashActivity a = launch();
        a.findViewById(R.id.lyStart).performClick();
        Intent d = nextForResult(a).intent;
        // A cancelled disclaimer starts nothing. Only RESULT_OK moves on to the dashboard, with
        // the same request code as the direct route.
        shadowOf(a).receiveResult(d, Activity.RESULT_CANCELED, null);
        assertNull(nextForResult(a));
        shadowOf(a).receiveResult(d, Activity.RESULT_OK, null);
        IntentForResult r = nextForResult(a);
        assertEquals(DashboardActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(9824, r.requestCode);
    }

    @Test
    public void nativeAdByAddData() throws Exception {
        startServer();
        // With the server's own data, the placeholder ends with a NativeAdScrollView. After an
        // answer with add_data 1 and a google_native_id, it ends with a NativeExpressAdView.
        assertAdAfterLogo(launch(), NativeAdScrollView.class);
        SplashActivity a = launch();
        answer(a, "{add_data:1,google_native_id:'g-native-1'}");
        assertAdAfterLogo(a, NativeExpressAdView.class);
    }

    /**
     * Waits until the logo is gone, then checks the last child of the placeholder. With no
     * children, getChildAt(-1) gives null and isInstance fails.
     */
    private void assertAdAfterLogo(SplashActivity a, Class<?> ad) throws Exception {
        View logo = a.findViewById(R.id.img_splash_logo);
        ViewGroup f = a.findViewById(R.id.fl_adplaceholder);
        idleUntil(() -> logo.getVisibility() == View.GONE);
        assertTrue(ad.isInstance(f.getChildAt(f.getChildCount() - 1)));
    }
}
