/*
 * Static helpers that reach the MyApplication object through the application context and forward
 * to its Flurry setup and event logging. trackScreen passes only the screen name, to logEvent.
 * trackEvent passes category, screen and action, to logScreenEvent.
 */
package com.uk.sachikahani.analytics;

import android.content.Context;

import com.uk.sachikahani.MyApplication;

public class AnalyticsTracker
{
	public static void trackDefault(Context context)
	{
		getApplication(context).initFlurry();
	}

	public static void trackEvent(Context context, String category, String screen, String action)
	{
		getApplication(context).logScreenEvent(category, screen, action);
	}

	public static void trackScreen(Context context, String screen)
	{
		getApplication(context).logEvent(screen);
	}

	private static MyApplication getApplication(Context context)
	{
		// The cast throws ClassCastException if the application object is not a MyApplication.
		return (MyApplication) context.getApplicationContext();
	}
}
