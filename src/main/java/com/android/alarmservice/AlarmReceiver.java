/*
 * Schedules, receives and cancels the story notification alarm. setAlarm sets a one-shot
 * RTC_WAKEUP alarm whose PendingIntent targets this receiver. When it fires, onReceive posts the
 * notification if the send_push preference allows, then calls AppUtils.restartNotificationService.
 * setAlarm and cancelAlarm both get their PendingIntent from alarmIntent, so cancelAlarm clears
 * exactly the alarm setAlarm made. Every notification uses the same id, so a new one replaces the
 * one before.
 */
package com.android.alarmservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.uk.sachikahani.SplashActivity;
import com.uk.sachikahani.util.AppUtils;
import com.uk.sachikahani.util.ErrorReporter;

/**
 * Posts the story notification when its alarm fires, and sets and cancels that alarm.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Days until the next notification; getNotificationTime adds up to two more.
	 */
	public static final int freq = 1;
	private static final String CHANNEL_ID = "stories";
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// send_push defaults to true, so notifications stay on until the preference is stored as
		// false; the restart call below runs either way.
		if (AppUtils.getBoolean(context, "send_push", true))
		{
			try
			{
				showNotification(context);
			}
			catch (Exception e)
			{
				// A failure while building or posting is logged and swallowed, so the restart
				// below still runs.
				ErrorReporter.logException(e);
			}
		}
		AppUtils.restartNotificationService(true, context);
	}

	private void showNotification(Context context)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Channels exist only from API 26 (O); creating an id that already exists keeps the
			// existing channel, so calling this on every notification is harmless.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		// Tapping the notification opens SplashActivity; FLAG_IMMUTABLE is required for
		// PendingIntents from API 31 on.
		PendingIntent openSplash = PendingIntent.getActivity(context, 0,
				new Intent(context, SplashActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.notification_text))
				.setContentIntent(openSplash)
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	private PendingIntent alarmIntent(Context context)
	{
		// Request code 0 with the same explicit intent gives setAlarm and cancelAlarm matching
		// PendingIntents, which is how cancel finds the alarm set earlier.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public void setAlarm(Context context)
	{
		long time = AppUtils.getNotificationTime(freq);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// set rather than setRepeating, so this alarm fires once.
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent(context));
		// REPEAT_TIME stores the scheduled time as text in day-month-year hour:minute form.
		AppUtils.saveString(context, "REPEAT_TIME", AppUtils.formatTimestamp(time, "dd-MM-yyyy HH:mm"));
	}

	public void cancelAlarm(Context context)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarmIntent(context));
	}
}
