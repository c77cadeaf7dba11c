/*
 * Unit-checks AppUtils helpers under Robolectric. It covers storage sizes from shadowed StatFs
 * values, the device id, the count of non-system apps and the bundled fonts. It also covers the
 * three ad counters, which share one show-every-Nth-call rule but use separate preference keys.
 * The remaining tests cover date arithmetic and reformatting, storage-size text, random ranges and
 * the random notification time window.
 */
package com.uk.sachikahani;

import static com.uk.sachikahani.TestSupport.context;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;

import com.uk.sachikahani.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** AppUtils' device helpers and the rules behind the ads and notifications. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * Registers a fake package with the given ApplicationInfo flags through the shadow package
     * manager. The flags decide whether the app counts as a system app.
     */
    private static void install(String name, int flags) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.flags = flags;
        shadowOf(context().getPackageManager()).installPackage(p);
    }

    @Test
    public void deviceHelpers() {
        // The arguments are the block count, free blocks and available blocks, with Robolectric's
        // 4096-byte blocks. Available space comes from the third value: 250,000 × 4096 =
        // 1,024,000,000 bytes, which is 976.56 MiB and is truncated to 976MB. Total space is
        // 1,000,000 × 4096 bytes, which is 3,906.25 MiB, shown as 3,906MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 250_000);
        assertEquals("976MB", AppUtils.getAvailableInternalStorage());
        assertEquals("3,906MB", AppUtils.getTotalInternalStorage());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted external storage gives an empty string rather than a size.
        assertEquals("", AppUtils.getAvailableExternalStorage());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200, 100, 100);
        // 100 available blocks × 4096 = 409,600 bytes = 400KB. The 200 total blocks give 800KB.
        assertEquals("400KB", AppUtils.getAvailableExternalStorage());
        assertEquals("800KB", AppUtils.getTotalExternalStorage());

        ContentResolver cr = context().getContentResolver();
        // A null and an empty ANDROID_ID both fall back to the same placeholder text.
        for (String id : new String[]{null, ""}) {
            Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, id);
            assertEquals("No DeviceId", AppUtils.getDeviceId(context()));
        }
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", AppUtils.getDeviceId(context()));

        // The count is taken relative to the starting value because the environment may already
        // list packages. FLAG_ALLOW_BACKUP is added to show that only FLAG_SYSTEM excludes an app.
        int before = AppUtils.countNonSystemApps(context());
        install("com.example.one", 0);
        install("com.example.two", ApplicationInfo.FLAG_ALLOW_BACKUP);
        install("com.example.sys", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_ALLOW_BACKUP);
        assertEquals(before + 2, AppUtils.countNonSystemApps(context()));

        assertNotNull(AppUtils.loadRobotoCondensedBold(context()));
        assertNotNull(AppUtils.loadRobotoCondensedRegular(context()));
    }

    /**
     * Checks the rule shared by all three ad counters. With no position stored, and with position
     * 0, the ad never shows and no threshold is written. With position 3, the first ad shows on
     * the third increment. Each later block of three increments shows the ad exactly once, on the
     * call whose number equals the stored threshold (1 to 3). For example, with threshold 2 the
     * block gives false, true, false.
     */
    private static void checkCycle(Consumer<Context> inc, Predicate<Context> can, String position, String threshold) {
        SharedPreferences prefs = context().getSharedPreferences(context().getPackageName(), 0);
        // Starts from empty preferences so no position or threshold from an earlier counter is
        // left over.
        prefs.edit().clear().commit();
        for (int i = 0; i < 5; i++) {
            inc.accept(context());
            assertFalse(can.test(context()));
        }
        prefs.edit().putInt(position, 0).commit();
        inc.accept(context());
        assertFalse(can.test(context()));
        assertFalse(prefs.contains(threshold));

        // Clearing again removes any threshold written while the position was 0, so the first
        // cycle is driven by the position alone.
        prefs.edit().clear().putInt(position, 3).commit();
        for (int call = 1; call <= 3; call++) {
            inc.accept(context());
            assertEquals(position + " call " + call, call == 3, can.test(context()));
        }
        // Twenty cycles give the random threshold a chance to take each of its values.
        for (int cycle = 0; cycle < 20; cycle++) {
            int t = prefs.getInt(threshold, -1);
            assertTrue(threshold + "=" + t, t >= 1 && t <= 3);
            for (int call = 1; call <= 3; call++) {
                inc.accept(context());
                assertEquals(position + " threshold " + t + " call " + call, call == t, can.test(context()));
            }
        }
    }

    @Test
    public void adCounterCycles() {
        checkCycle(AppUtils::incrementAdCounters, AppUtils::canShowAd, "interstitial_position", "progress_ad_count");
        checkCycle(AppUtils::incrementDirectAdCounters, AppUtils::canShowDirectAd, "direct_position", "direct_ad_count");
        checkCycle(AppUtils::incrementRotateAdCounters, AppUtils::canShowRotateAd, "rotate_position", "rotate_ad_count");
    }

    @Test
    public void datesAreComparedAndReformatted() {
        // End minus start in days. Two dates a month apart give 30, the leap year 2020 gives 366,
        // and reversed dates give a negative count.
        assertEquals(30, AppUtils.daysBetween("2021-01-01", "2021-01-31"));
        assertEquals(366, AppUtils.daysBetween("2020-01-01", "2021-01-01"));
        assertEquals(-2, AppUtils.daysBetween("2021-03-03", "2021-03-01"));
        TimeZone zone = TimeZone.getDefault();
        // This span crosses a daylight-saving change in New York, so the day lasts 23 hours, yet
        // it must still count as 1 day.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(1, AppUtils.daysBetween("2021-03-14", "2021-03-15"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // An unparseable date on either side yields 0 rather than an exception.
        assertEquals(0, AppUtils.daysBetween("2021/03/01", "2021-03-05"));
        assertEquals(0, AppUtils.daysBetween("2021-03-01", "soon"));
        assertEquals("2017-06-01", AppUtils.reformatDate("01-06-2017", "dd-MM-yyyy", "yyyy-MM-dd"));
        // Input that does not match the source pattern gives an empty string.
        assertEquals("", AppUtils.reformatDate("June 1", "dd-MM-yyyy", "yyyy-MM-dd"));
    }

    @Test
    public void storageSizesAreFormatted() {
        // Values under 1024 stay unitless with digit grouping. 1024 × 1024 − 1 bytes is 1023.999
        // KB, which truncates to 1,023KB. 5,000,000,000 bytes is 4,768.37 MiB, shown as 4,768MB.
        // MB is the largest unit, so huge sizes stay in MB.
        assertEquals("0", AppUtils.formatStorageSize(0));
        assertEquals("900", AppUtils.formatStorageSize(900));
        assertEquals("1,023", AppUtils.formatStorageSize(1023));
        assertEquals("1KB", AppUtils.formatStorageSize(1024));
        assertEquals("1,023KB", AppUtils.formatStorageSize(1024 * 1024 - 1));
        assertEquals("1MB", AppUtils.formatStorageSize(1024 * 1024));
        assertEquals("4,768MB", AppUtils.formatStorageSize(5_000_000_000L));
        assertEquals("1,234,567MB", AppUtils.formatStorageSize(1234567L * 1024 * 1024));
    }

    @Test
    public void randomInRangeStaysInBoundsAndReachesBoth() {
        boolean low = false, high = false;
        // With three equally likely values, 3000 draws make missing either end practically
        // impossible, so both bounds are shown to be inclusive.
        for (int i = 0; i < 3000; i++) {
            int r = AppUtils.randomInRange(1, 3);
            assertTrue(String.valueOf(r), r >= 1 && r <= 3);
            low |= r == 1;
            high |= r == 3;
        }
        assertTrue(low && high);
        // Equal bounds return that single value.
        assertEquals(5, AppUtils.randomInRange(5, 5));
    }

    @Test
    public void notificationTimeFallsInItsWindow() {
        for (int i = 0; i < 300; i++) {
            LocalDate today = LocalDate.now();
            // With 2 as the argument, the time falls 2 to 4 calendar days ahead, between 06:00 and
            // 21:59, at minute 1 to 59, with zero seconds and milliseconds.
            long at = AppUtils.getNotificationTime(2);
            LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(at), ZoneId.systemDefault());
            long days = ChronoUnit.DAYS.between(today, t.toLocalDate());
            assertTrue(t.toString(), days >= 2 && days <= 4);
            assertTrue(t.toString(), t.getHour() >= 6 && t.getHour() <= 21);
            assertTrue(t.toString(), t.getMinute() >= 1 && t.getMinute() <= 59);
            assertEquals(0, at % 60_000);
        }
    }
}
