/*
 * Runs the alarm receiver, analytics tracker and crash handler under Robolectric and checks what
 * each leaves behind. Alarm tests inspect the shadowed NotificationManager and AlarmManager and
 * the app's shared preferences, which are stored under the package name. Analytics tests read the
 * messages logged under the FlurryAgent tag. The crash test swaps the JVM-wide default
 * uncaught-exception handler and restores it afterwards.
 */
package com.uk.sachikahani;

import static com.uk.sachikahani.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.alarmservice.AlarmReceiver;
import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.uk.sachikahani.analytics.AnalyticsTracker;
import com.uk.sachikahani.util.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Services beside the screens: story notifications, analytics and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    private static SharedPreferences prefs() {
        return context().getSharedPreferences(context().getPackageName(), 0);
    }

    private static AlarmManager alarms() {
        return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Clears the shadow log first so that only messages logged while r runs are returned. All
     * FlurryAgent messages are joined with no separator, so an empty result means nothing was
     * logged.
     */
    private static String flurry(Runnable r) {
        ShadowLog.clear();
        r.run();
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("FlurryAgent")) out.append(i.msg);
        return out.toString();
    }

    @Test
    public void firedAlarmPostsNotificationAndSetsNextAlarm() throws Exception {
        // Removes any earlier REPEAT_TIME so the final assertion can only pass on the value
        // written when this alarm fires.
        prefs().edit().remove("REPEAT_TIME").commit();
        // Fires the alarm the app scheduled by sending its PendingIntent, as the system would at
        // trigger time.
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        idleFor(100);
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals(context().getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must open the splash screen, which is checked through the
        // intent saved inside its PendingIntent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        // Exactly one alarm must remain: the next one, set while the fired alarm was being
        // handled.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        long at = shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime;
        // Counts local calendar days rather than elapsed hours, so a trigger the day after
        // tomorrow counts as 2 whatever its hour.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate());
        assertTrue(days >= 1 && days <= 3);
        // REPEAT_TIME must hold the same trigger instant, formatted as dd-MM-yyyy HH:mm in the
        // default locale.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).format(at), prefs().getString("REPEAT_TIME", null));
    }

    @Test
    public void alarmWithPushOffPostsNothingAndSetsNoAlarm() {
        prefs().edit().putBoolean("send_push", false).commit();
        // Calls the receiver directly, with no app start beforehand, so the empty alarm list shows
        // the receiver scheduled nothing.
        new AlarmReceiver().onReceive(context(), new Intent(context(), AlarmReceiver.class));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void eventsCarryDeviceKeysOnlyForStartAppAndFacebook() {
        // "START APP" differs only in case from "Start App", so it checks that the screen match
        // ignores case.
        for (String screen : new String[] {"Start App", "facebook", "START APP"}) {
            String log = flurry(() -> AnalyticsTracker.trackEvent(context(), "Store", screen, "Act"));
            // The logged text begins with the action name and a space, followed by key=value pairs
            // for store and screen.
            assertTrue(log, log.startsWith("Act ") && log.contains("app_store=Store") && log.contains("app_screen=" + screen));
            assertTrue(log, log.contains("device_name=") && log.contains("google_play_service="));
        }
        String log = flurry(() -> AnalyticsTracker.trackEvent(context(), "Store", "Dashboard", "Act"));
        assertTrue(log, log.contains("app_store=Store") && log.contains("app_screen=Dashboard"));
        assertFalse(log, log.contains("device_name") || log.contains("google_play_service"));
        // A null screen produces no log output at all.
        assertEquals("", flurry(() -> AnalyticsTracker.trackEvent(context(), "Store", null, "Act")));
        // A screen view logs only the screen name.
        assertEquals("Story Details", flurry(() -> AnalyticsTracker.trackScreen(context(), "Story Details")));
    }

    @Test
    public void splashInstallsCrashHandlerThatReportsAndHandsOn() {
        // The default handler is process-wide, so it is saved here and restored in finally to keep
        // it from leaking into other tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Records whatever the crash handler passes along, which shows that it delegates to the
        // handler that was default before the splash started.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(h instanceof CrashHandler);
            RuntimeException crash = new RuntimeException("boom");
            ShadowLog.clear();
            h.uncaughtException(Thread.currentThread(), crash);
            // Compares by identity, so the very throwable that was raised must appear in a log
            // entry.
            assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.throwable == crash));
            // The crash must be handed on exactly once.
            assertEquals(List.of(crash), handedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
