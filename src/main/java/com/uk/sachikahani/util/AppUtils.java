/*
 * Static helpers for an Android app: typed wrappers over one private SharedPreferences file named
 * after the package, three counter-based ad pacing checks built on those wrappers, random
 * scheduling of a notification alarm, device and package queries, and date and storage-size
 * formatting. The ad methods keep all their state in that preferences file. The increment methods
 * only raise two counters, and the matching canShow method decides, resets counters and picks the
 * next random target. Most methods catch exceptions, report them through ErrorReporter and return
 * a fallback value ("", 0, false or null) instead of throwing.
 */
package com.uk.sachikahani.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import com.android.alarmservice.AlarmReceiver;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

	/**
	 * Tag passed to ErrorReporter.logDebug by the ad, notification and alarm helpers below.
	 */
	public static String TAG = "Utils";

	/**
	 * Every save/get pair below opens the same file, ctx.getPackageName() in MODE_PRIVATE, so a
	 * value stored under a name by one method is read back under that name by its typed
	 * counterpart.
	 */
	public static void saveString(Context ctx, String name, String value) {

		SharedPreferences settings = ctx.getSharedPreferences(
			ctx.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(name, value);
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so a get right after this save already sees the new value.
		editor.apply();
	}

	/**
	 * Returns defaultValue when the name has never been saved.
	 */
	public static String getString(Context ctx, String name, String defaultValue) {

		SharedPreferences settings = ctx.getSharedPreferences(
			ctx.getPackageName(), Context.MODE_PRIVATE);
		return settings.getString(name, defaultValue);
	}

	/**
	 * The Integer is auto-unboxed for putInt, so passing null throws NullPointerException.
	 */
	public static void saveInt(Context ctx, String name, Integer value) {

		SharedPreferences settings = ctx.getSharedPreferences(
			ctx.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(name, value);
		editor.apply();
	}

	/**
	 * The result is unboxed from SharedPreferences.getInt, so a null defaultValue throws
	 * NullPointerException, and a name that holds a non-int value makes getInt throw
	 * ClassCastException.
	 */
	public static Integer getInt(Context ctx, String name,
			Integer defaultValue) {

		SharedPreferences settings = ctx.getSharedPreferences(
			ctx.getPackageName(), Context.MODE_PRIVATE);
		return settings.getInt(name, defaultValue);
	}

	/**
	 * Same unboxing rule as saveInt: a null Boolean throws NullPointerException.
	 */
	public static void saveBoolean(Context ctx, String name, Boolean value) {

		SharedPreferences settings = ctx.getSharedPreferences(
			ctx.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(name, value);
		editor.apply();
	}

	public static boolean getBoolean(Context ctx, String name, Boolean defaultValue) {

		SharedPreferences settings = ctx.getSharedPreferences(
				ctx.getPackageName(), Context.MODE_PRIVATE);
		return settings.getBoolean(name, defaultValue);
	}
	/**
	 * Returns null when the asset cannot be loaded, so callers must handle a null Typeface.
	 */
	public static Typeface loadRobotoCondensedBold(Context context) {

		Typeface tf = null;

		try {

			tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/RobotoCondensed-Bold.ttf");
		} catch (Exception ex) {

			ErrorReporter.logException(ex);
		}

		return tf;
	}

	/**
	 * Same as the bold loader, with null returned on failure.
	 */
	public static Typeface loadRobotoCondensedRegular(Context context) {

		Typeface tf = null;

		try {

			tf = Typeface.createFromAsset(context.getAssets(),
				"fonts/RobotoCondensed-Regular.ttf");
		} catch (Exception ex) {

			ErrorReporter.logException(ex);
		}

		return tf;
	}

	/**
	 * Reports true only when the mobile or Wi-Fi network is connected or connecting; any other
	 * network type, a missing ConnectivityManager or an exception gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {

		boolean isAvailable = false;
		try {


			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (cm != null) {
				// test for connection
				NetworkInfo mobileInfo = cm
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiInfo = cm
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// Mobile is checked first; either match sets true, so the order does not change
				// the result.
				if (mobileInfo != null && mobileInfo.isConnectedOrConnecting())
					isAvailable = true;
				else if (wifiInfo != null && wifiInfo.isConnectedOrConnecting())
					isAvailable = true;
				else {
					isAvailable = false;
				}
			}

			return isAvailable;
		}
		catch (Exception ex) {

			ErrorReporter.logException(ex);
		}

		return isAvailable;
	}

    /**
     * Falls back to the literal "No DeviceId" when ANDROID_ID is null, empty or the lookup throws,
     * so the result is never null or empty.
     */
    public static String getDeviceId(Context context) {

        String deviceId = "No DeviceId";
        try {

            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if(android_id == null)
                android_id = "No DeviceId";
            else if(android_id.length() <= 0)
                android_id = "No DeviceId";

            deviceId = android_id;
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return deviceId;
    }

	/**
	 * Returns 0 when the package info cannot be read.
	 */
	public static int getVersionCode(Context context) {

		int versionCode = 0;
        try {

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;

        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return versionCode;
	}

    /**
     * Only NameNotFoundException maps to false; any other exception from getPackageInfo propagates
     * to the caller.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {

        PackageManager pm = context.getPackageManager();

        boolean installed = true;
        try {

            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {

            installed = false;
        }
        return installed;
    }

    /**
     * Pins intent to the first resolved activity whose package name, lowercased, starts with
     * packageNamePreffix; if none matches, the intent is left unchanged and any app may handle it.
     */
    public static void setPreferredPackage(Context context, Intent intent, String packageNamePreffix) {

        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        for(ResolveInfo info:activities) {

            ErrorReporter.logDebug("packageName:", info.activityInfo.packageName.toLowerCase());

            // Only the package name is lowercased, so a prefix containing upper-case letters can
            // never match.
            if(info.activityInfo.packageName.toLowerCase().startsWith(packageNamePreffix)) {

                intent.setPackage(info.activityInfo.packageName);
                break;
            }
        }
    }

    /**
     * Raises both interstitial counters by one; canShowAd later resets them either together or
     * only ad_counter_progress alone.
     */
    public static void incrementAdCounters(Context ctx) {

        Integer counter = AppUtils.getInt(ctx, "progress_ad_counter", 0);
        counter += 1;
        AppUtils.saveInt(ctx, "progress_ad_counter", counter);

        counter = AppUtils.getInt(ctx, "ad_counter_progress", 0);
        counter += 1;
        AppUtils.saveInt(ctx, "ad_counter_progress", counter);
    }

    /**
     * Paces interstitials over cycles of interstitial_position (P) increments, at most one show
     * per cycle at a random step. Example with P=5, calling this after each increment: the stored
     * target progress_ad_count starts at 5, so the first show comes when both counters reach 5;
     * then both reset and the target becomes, say, 3. At step 3 the third branch shows, resets
     * only ad_counter_progress and sets the target to 6. At step 5 progress_ad_counter reaches P,
     * the second branch resets everything and draws a new target without showing.
     */
    public static boolean canShowAd(Context ctx) {

        boolean canShow = false;
        try {

            ErrorReporter.logDebug(TAG, "canShowAd:" + AppUtils.getInt(ctx, "interstitial_position", 0));
            // A missing or zero interstitial_position disables interstitials entirely.
            if (AppUtils.getInt(ctx, "interstitial_position", 0) == 0) {

                return canShow;
            }

            int progress_ad_counter = AppUtils.getInt(ctx, "progress_ad_counter", 0);
            int interstitial_position = AppUtils.getInt(ctx, "interstitial_position", 11);
            int ad_counter_progress = AppUtils.getInt(ctx, "ad_counter_progress", 0);
            // Before any target has been drawn, the target defaults to P, so the first show waits
            // a full cycle.
            int progress_ad_count = AppUtils.getInt(ctx, "progress_ad_count", interstitial_position);

            // this is for logging purpose only
            ErrorReporter.logDebug(TAG, "canShowAd #######################################");
            ErrorReporter.logDebug(TAG, "canShowAd progress_ad_counter:" + progress_ad_counter);
            ErrorReporter.logDebug(TAG, "canShowAd interstitial_position:" + interstitial_position);
            ErrorReporter.logDebug(TAG, "canShowAd ad_counter_progress:" + ad_counter_progress);
            ErrorReporter.logDebug(TAG, "canShowAd progress_ad_count:" + progress_ad_count);

            // Show at the end of a cycle and start the next one with a random target in 1..P.
            if (ad_counter_progress == interstitial_position) {

                AppUtils.saveInt(ctx, "progress_ad_counter", 0);
                AppUtils.saveInt(ctx, "ad_counter_progress", 0);

                AppUtils.saveInt(ctx, "progress_ad_count", AppUtils.randomInRange(1, interstitial_position));
                Integer tmp_progress_ad_count = AppUtils.getInt(ctx, "progress_ad_count", 0);

                ErrorReporter.logDebug(TAG, "canShowAd set after progress_ad_count:" + tmp_progress_ad_count);

                canShow = true;
            } else {

                // The cycle ended without this branch's equality match, so it restarts silently
                // with a new random target.
                if (progress_ad_counter >= interstitial_position) {

                    AppUtils.saveInt(ctx, "progress_ad_counter", 0);
                    AppUtils.saveInt(ctx, "ad_counter_progress", 0);

                    AppUtils.saveInt(ctx, "progress_ad_count", AppUtils.randomInRange(1, interstitial_position));
                    Integer tmp_progress_ad_count = AppUtils.getInt(ctx, "progress_ad_count", 0);

                    ErrorReporter.logDebug(TAG, "canShowAd set without progress_ad_count:" + tmp_progress_ad_count);
                } else {

                    // Re-read from preferences; no write occurs between the first read and this
                    // one, so it equals ad_counter_progress above.
                    Integer ad_counter = AppUtils.getInt(ctx, "ad_counter_progress", 0);
                    ErrorReporter.logDebug(TAG, "canShowAd check ad_counter_progress:" + ad_counter);

                    if (ad_counter >= progress_ad_count) {

                        AppUtils.saveInt(ctx, "ad_counter_progress", 0);

                        // P+1 is a target ad_counter_progress cannot reach, because
                        // progress_ad_counter, which is never smaller, hits P first and ends the
                        // cycle; this limits the cycle to this one show.
                        Integer tmp_progress_ad_count = interstitial_position + 1;
                        AppUtils.saveInt(ctx, "progress_ad_count", tmp_progress_ad_count);

                        tmp_progress_ad_count = AppUtils.getInt(ctx, "progress_ad_count", 0);
                        ErrorReporter.logDebug(TAG, "canShowAd set rotate progress_ad_count:" + tmp_progress_ad_count);

                        canShow = true;
                    }
                }
            }
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return canShow;
    }

    /**
     * Same scheme as incrementAdCounters for the direct ad counters.
     */
    public static void incrementDirectAdCounters(Context ctx) {

        Integer counter = AppUtils.getInt(ctx, "rotate_ad_direct_counter", 0);
        counter += 1;
        AppUtils.saveInt(ctx, "rotate_ad_direct_counter", counter);

        counter = AppUtils.getInt(ctx, "ad_direct_counter_rotate", 0);
        counter += 1;
        AppUtils.saveInt(ctx, "ad_direct_counter_rotate", counter);
    }

    /**
     * Same decision as canShowAd with direct_position as the cycle length, direct_ad_count as the
     * target and rotate_ad_direct_counter/ad_direct_counter_rotate as the paired counters. With
     * direct_position=2: target 2 first, a show when both counters reach 2, then a random target
     * of 1 or 2 for the next cycle; a target of 1 shows at step 1 and the cycle ends silently at
     * step 2.
     */
    public static boolean canShowDirectAd(Context ctx) {

        boolean canShow = false;
        try {

            ErrorReporter.logDebug(TAG, "canShowDirectAd:" + AppUtils.getInt(ctx, "direct_position", 0));
            // Zero or missing direct_position turns direct ads off.
            if (AppUtils.getInt(ctx, "direct_position", 0) == 0) {

                return canShow;
            }

            int rotate_ad_direct_counter = AppUtils.getInt(ctx, "rotate_ad_direct_counter", 0);
            int direct_position = AppUtils.getInt(ctx, "direct_position", 2);
            int ad_direct_counter_rotate = AppUtils.getInt(ctx, "ad_direct_counter_rotate", 0);
            int direct_ad_count = AppUtils.getInt(ctx, "direct_ad_count", direct_position);

            // this is for logging purpose only
            ErrorReporter.logDebug(TAG, "canShowDirectAd #######################################");
            ErrorReporter.logDebug(TAG, "canShowDirectAd rotate_ad_direct_counter:" + rotate_ad_direct_counter);
            ErrorReporter.logDebug(TAG, "canShowDirectAd direct_position:" + direct_position);
            ErrorReporter.logDebug(TAG, "canShowDirectAd ad_direct_counter_rotate:" + ad_direct_counter_rotate);
            ErrorReporter.logDebug(TAG, "canShowDirectAd direct_ad_count:" + direct_ad_count);

            if (ad_direct_counter_rotate == direct_position) {

                AppUtils.saveInt(ctx, "rotate_ad_direct_counter", 0);
                AppUtils.saveInt(ctx, "ad_direct_counter_rotate", 0);

                AppUtils.saveInt(ctx, "direct_ad_count", AppUtils.randomInRange(1, direct_position));
                Integer tmp_direct_ad_count = AppUtils.getInt(ctx, "direct_ad_count", 0);

                ErrorReporter.logDebug(TAG, "canShowDirectAd set after direct_ad_count:" + tmp_direct_ad_count);

                canShow = true;
            } else {

                if (rotate_ad_direct_counter >= direct_position) {

                    AppUtils.saveInt(ctx, "rotate_ad_direct_counter", 0);
                    AppUtils.saveInt(ctx, "ad_direct_counter_rotate", 0);

                    AppUtils.saveInt(ctx, "direct_ad_count", AppUtils.randomInRange(1, direct_position));
                    Integer tmp_direct_ad_count = AppUtils.getInt(ctx, "direct_ad_count", 0);

                    ErrorReporter.logDebug(TAG, "canShowDirectAd set without direct_ad_count:" + tmp_direct_ad_count);
                } else {

                    Integer ad_counter = AppUtils.getInt(ctx, "ad_direct_counter_rotate", 0);
                    ErrorReporter.logDebug(TAG, "canShowDirectAd check ad_direct_counter_rotate:" + ad_counter);

                    if (ad_counter >= direct_ad_count) {

                        AppUtils.saveInt(ctx, "ad_direct_counter_rotate", 0);

                        // direct_position+1 is unreachable within the current cycle, so no second
                        // show happens before the reset.
                        Integer tmp_direct_ad_count = direct_position + 1;
                        AppUtils.saveInt(ctx, "direct_ad_count", tmp_direct_ad_count);

                        tmp_direct_ad_count = AppUtils.getInt(ctx, "direct_ad_count", 0);
                        ErrorReporter.logDebug(TAG, "canShowDirectAd set rotate direct_ad_count:" + tmp_direct_ad_count);

                        canShow = true;
                    }
                }
            }
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return canShow;
    }

    /**
     * Raises both rotate counters together, feeding canShowRotateAd.
     */
    public static void incrementRotateAdCounters(Context ctx) {

        Integer counter = AppUtils.getInt(ctx, "rotate_ad_counter", 0);
        counter += 1;
        AppUtils.saveInt(ctx, "rotate_ad_counter", counter);

        counter = AppUtils.getInt(ctx, "ad_counter_rotate", 0);
        counter += 1;
        AppUtils.saveInt(ctx, "ad_counter_rotate", counter);
    }

    /**
     * Same cycle logic as canShowAd with rotate_position as the cycle length and rotate_ad_count
     * as the random target; a zero or missing rotate_position returns false.
     */
    public static boolean canShowRotateAd(Context ctx) {

        boolean canShow = false;
        try {

            ErrorReporter.logDebug(TAG, "canShowRotateAd:" + AppUtils.getInt(ctx, "rotate_position", 0));
            if (AppUtils.getInt(ctx, "rotate_position", 0) == 0) {

                return canShow;
            }

            int rotate_ad_counter = AppUtils.getInt(ctx, "rotate_ad_counter", 0);
            int rotate_position = AppUtils.getInt(ctx, "rotate_position", 2);
            int ad_counter_rotate = AppUtils.getInt(ctx, "ad_counter_rotate", 0);
            int rotate_ad_count = AppUtils.getInt(ctx, "rotate_ad_count", rotate_position);

            // this is for logging purpose only
            ErrorReporter.logDebug(TAG, "canShowRotateAd #######################################");
            ErrorReporter.logDebug(TAG, "canShowRotateAd rotate_ad_counter:" + rotate_ad_counter);
            ErrorReporter.logDebug(TAG, "canShowRotateAd rotate_position:" + rotate_position);
            ErrorReporter.logDebug(TAG, "canShowRotateAd ad_counter:" + ad_counter_rotate);
            ErrorReporter.logDebug(TAG, "canShowRotateAd rotate_ad_count:" + rotate_ad_count);

            if (ad_counter_rotate == rotate_position) {

                AppUtils.saveInt(ctx, "rotate_ad_counter", 0);
                AppUtils.saveInt(ctx, "ad_counter_rotate", 0);

                AppUtils.saveInt(ctx, "rotate_ad_count", AppUtils.randomInRange(1, rotate_position));
                Integer tmp_rotate_ad_count = AppUtils.getInt(ctx, "rotate_ad_count", 0);

                ErrorReporter.logDebug(TAG, "canShowRotateAd set after rotate_ad_count:" + tmp_rotate_ad_count);

                canShow = true;
            } else {

                if (rotate_ad_counter >= rotate_position) {

                    AppUtils.saveInt(ctx, "rotate_ad_counter", 0);
                    AppUtils.saveInt(ctx, "ad_counter_rotate", 0);

                    AppUtils.saveInt(ctx, "rotate_ad_count", AppUtils.randomInRange(1, rotate_position));
                    Integer tmp_rotate_ad_count = AppUtils.getInt(ctx, "rotate_ad_count", 0);

                    ErrorReporter.logDebug(TAG, "canShowRotateAd set without rotate_ad_count:" + tmp_rotate_ad_count);
                } else {

                    Integer ad_counter = AppUtils.getInt(ctx, "ad_counter_rotate", 0);
                    ErrorReporter.logDebug(TAG, "canShowRotateAd check ad_counter:" + ad_counter);

                    if (ad_counter >= rotate_ad_count) {

                        AppUtils.saveInt(ctx, "ad_counter_rotate", 0);

                        // Unreachable target until the cycle resets, so this cycle shows only
                        // once.
                        Integer tmp_rotate_ad_count = rotate_position + 1;
                        AppUtils.saveInt(ctx, "rotate_ad_count", tmp_rotate_ad_count);

                        tmp_rotate_ad_count = AppUtils.getInt(ctx, "rotate_ad_count", 0);
                        ErrorReporter.logDebug(TAG, "canShowRotateAd set rotate rotate_ad_count:" + tmp_rotate_ad_count);

                        canShow = true;
                    }
                }
            }
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return canShow;
    }

    /**
     * Returns an int in min..max, not uniformly: min + random*(max-min+1) lies in [min, max+1) and
     * is rounded, then capped. For (1,5): 1 has probability 0.1, 2 to 4 have 0.2 each, and 5 gets
     * 0.3, because rounding up to 6 is capped to 5.
     */
    public static int randomInRange(int min, int max) {
        int result = Math.round((float) (min + Math.random() * ((max - min) + 1)));
        return result < max ? result : max;
    }

    /**
     * Returns an epoch-millisecond time freq to freq+2 days from now in the device time zone, at a
     * random hour 6..21 and minute 1..59 with zero seconds. If anything throws, it returns
     * RequestCodes.refreshIntervalMs instead.
     */
    public static long getNotificationTime(int freq) {

        long notification_time = RequestCodes.refreshIntervalMs;
        try {

            ErrorReporter.logDebug(TAG, "freq:" + freq);

            Calendar calendar = Calendar.getInstance();

            Date CurrentTime = calendar.getTime();

            // With freq=1 the day offset is 1, 2 or 3; the uneven weighting of randomInRange
            // applies.
            calendar.add(Calendar.DAY_OF_YEAR, AppUtils.randomInRange(freq, freq + 2));

            calendar.set(Calendar.HOUR_OF_DAY, AppUtils.randomInRange(6, 21));
            calendar.set(Calendar.MINUTE, AppUtils.randomInRange(1, 59));

            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Date FutureTime = calendar.getTime();

            // Used only to log the current and chosen times; hh with aa prints a 12-hour clock.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS aa", Locale.getDefault());
            String StringCurTime = simpleDateFormat.format(CurrentTime);
            String StringNotificationTime = simpleDateFormat.format(FutureTime);

            ErrorReporter.logDebug(TAG, StringCurTime);
            ErrorReporter.logDebug(TAG, StringNotificationTime);

            notification_time = FutureTime.getTime();
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return notification_time;
    }

    /**
     * REPEAT_TIME is only logged. The alarm is rescheduled only when send is true and the
     * send_push preference (true if never saved) is on; every other case cancels it.
     */
    public static void restartNotificationService(boolean send, Context ctx) {

        String repeat_time = AppUtils.getString(ctx, "REPEAT_TIME", "N/A");
        ErrorReporter.logDebug(TAG, "notification service previous repeated "
                + repeat_time);

        if (send) {

            boolean send_notification = AppUtils.getBoolean(ctx, "send_push", true);
            if(send_notification) {

                AppUtils.rescheduleAlarm(ctx);
            }
            else {

                AppUtils.stopAlarm(ctx);
            }
        } else {

                AppUtils.stopAlarm(ctx);
        }
    }

    /**
     * Cancels through stopAlarm before setting through startAlarm, so each reschedule goes through
     * AlarmReceiver.cancelAlarm and then setAlarm.
     */
    public static void rescheduleAlarm(Context ctx) {

        AppUtils.stopAlarm(ctx);
        AppUtils.startAlarm(ctx);
    }

    /**
     * A fresh AlarmReceiver sets the alarm; exceptions are logged at debug level, not rethrown.
     */
    public static void startAlarm(Context ctx) {

        try {

            new AlarmReceiver().setAlarm(ctx);
        } catch (Exception e) {

            ErrorReporter.logDebug(TAG, "In Stop Profile " + e.toString());
        }
    }

    /**
     * Cancels through a fresh AlarmReceiver; failures are only logged.
     */
    public static void stopAlarm(Context ctx) {

        try {

            new AlarmReceiver().cancelAlarm(ctx);
            ErrorReporter.logDebug(TAG, "after stoping : Alarm is not active");
        } catch (Exception e) {

            ErrorReporter.logDebug(TAG, "In Stop Profile " + e.toString());
        }
    }

    /**
     * Whole UTC days from from to to; the integer division truncates toward zero, so a difference
     * of 30 days plus any part of a day gives 30.
     */
    public static int daysBetween(String from, String to) {

        int days = 0;

        // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13 rolls
        // into the next year instead of failing.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Read as UTC days, so a daylight-saving change does not shorten a day.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date fromDate = fmt.parse(from);
            Date toDate = fmt.parse(to);

            if (fromDate != null && toDate != null) {
                long diff = toDate.getTime() - fromDate.getTime();
                // If to is before from, the result is negative. It is 0 when either string does
                // not parse as yyyy-MM-dd.
                days = (int) (diff / (24 * 60 * 60 * 1000));
            }
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return days;
    }

    /**
     * Parses inputDate with inputFormat and prints it with outputFormat, both in the default
     * locale; returns "" when parsing or output formatting fails.
     */
    public static String reformatDate(final String inputDate, final String inputFormat, final String outputFormat) {

        String outputDate = "";

        // This constructor is outside the try, so an invalid inputFormat pattern throws
        // IllegalArgumentException to the caller, while an invalid outputFormat is caught below.
        SimpleDateFormat inputFormatter = new SimpleDateFormat(inputFormat, Locale.getDefault());

        try {

            Date parsedDate = inputFormatter.parse(inputDate);

            SimpleDateFormat nextFormatter = new SimpleDateFormat(outputFormat, Locale.getDefault());
            outputDate = nextFormatter.format(parsedDate);
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return outputDate;
    }

    /**
     * Formats epoch milliseconds in the default locale and time zone; an invalid outputFormat
     * throws from the constructor, which is outside the try.
     */
    public static String formatTimestamp(final long timestamp, final String outputFormat) {

        String outputDate = "";
        SimpleDateFormat nextFormatter = new SimpleDateFormat(outputFormat, Locale.getDefault());

        try {

            outputDate = nextFormatter.format(new Date(timestamp));
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return outputDate;
    }

    /**
     * Counts installed applications that lack FLAG_SYSTEM; any exception resets the count to 0.
     */
    public static int countNonSystemApps(Context ctx) {
        int nonSystemAppCount = 0;
        try {

            PackageManager packageManager = ctx.getPackageManager();
            List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo appInfo : applicationInfos) {
                if (!isSystemApp(appInfo)) {
                    nonSystemAppCount++; // Non-system app
                }
            }
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
            nonSystemAppCount = 0;
        }

        return nonSystemAppCount;
    }

    /**
     * Tests the FLAG_SYSTEM bit of the application flags.
     */
    private static boolean isSystemApp(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or absent media give false.
     */
    public static boolean isExternalStorageMounted() {

        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Free bytes on the data partition, formatted by formatStorageSize; "" on failure.
     */
    public static String getAvailableInternalStorage() {
        String availableInternalStorageSize = "";

        try {

            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            // The int values from StatFs are widened to long before multiplying, so the product
            // does not overflow int on large partitions.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            availableInternalStorageSize = AppUtils.formatStorageSize(availableBlocks * blockSize);
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return availableInternalStorageSize;
    }

    /**
     * Total bytes of the data partition, formatted; "" on failure.
     */
    public static String getTotalInternalStorage() {
        String totalInternalStorageSize = "";

        try {

            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            totalInternalStorageSize = AppUtils.formatStorageSize(totalBlocks * blockSize);
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return totalInternalStorageSize;
    }

    /**
     * Returns "" when external storage is not mounted or the query throws.
     */
    public static String getAvailableExternalStorage() {
        String availableExternalStorageSize = "";

        try {

            if(isExternalStorageMounted()) {

                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                availableExternalStorageSize = AppUtils.formatStorageSize(availableBlocks * blockSize);
            }
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return availableExternalStorageSize;
    }

    /**
     * Same mounted check as the available-space method; "" when unmounted.
     */
    public static String getTotalExternalStorage() {
        String totalExternalStorageSize = "";

        try {

            if(isExternalStorageMounted()) {

                File path = Environment.getExternalStorageDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                long totalBlocks = stat.getBlockCount();
                totalExternalStorageSize = AppUtils.formatStorageSize(totalBlocks * blockSize);
            }
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return totalExternalStorageSize;
    }

    /**
     * Converts bytes to at most MB by truncating division; there is no larger unit. Example:
     * 5368709120 bytes becomes 5242880 KB, then 5120 MB, formatted as "5,120MB". Values below 1024
     * get no suffix.
     */
    public static String formatStorageSize(long size) {
        String suffix = null;
        String formattedSize = "";

        try {

            if (size >= 1024) {

                suffix = "KB";
                size /= 1024;
                if (size >= 1024) {
                    suffix = "MB";
                    size /= 1024;
                }
            }

            StringBuilder formattedSizeBuilder = new StringBuilder(Long.toString(size));

            // add grouping separator
            int idx = formattedSizeBuilder.length() - 3;
            while (idx > 0) {
                formattedSizeBuilder.insert(idx, ',');
                idx -= 3;
            }

            if (suffix != null) {

                formattedSizeBuilder.append(suffix);
            }

            formattedSize = formattedSizeBuilder.toString();
        } catch (Exception ex) {

            ErrorReporter.logException(ex);
        }

        return formattedSize;
    }

    /**
     * Always returns a wrapper: a Holo light dialog theme without action bar on API 11 and up,
     * otherwise the plain light no-title theme.
     */
    public static ContextThemeWrapper getDialogThemeWrapper(Activity activity) {

        ContextThemeWrapper themeWrapper = null;

        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= android.os.Build.VERSION_CODES.HONEYCOMB) {

            themeWrapper = new ContextThemeWrapper(activity,
                    android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        } else {

            themeWrapper = new ContextThemeWrapper(activity,
                    android.R.style.Theme_Light_NoTitleBar);
        }

        return themeWrapper;
    }
}
