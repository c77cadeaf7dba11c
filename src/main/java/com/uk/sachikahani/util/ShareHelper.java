/*
 * Builds and starts the app's outgoing intents: store pages for this app, another package or the
 * publisher, text shares, and a feedback email. Store addresses come from resource format strings
 * filled with a package or publisher name. Each store open tries the market address and falls back
 * to the web page. Text shares put the web store link on a new line after the text. All but
 * shareAppTextViaWhatsApp go through a chooser.
 */
package com.uk.sachikahani.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.desi.hindi.kahani.sachchi.kahaniya.R;

import java.util.Random;

public class ShareHelper
{
	// Test-device ids passed to the ad requests.
	public static final String testDeviceIdOne = "3F80F057A07C31FB2BC019B6492D3F6C";
	public static final String testDeviceIdTwo = "B852C3368CEF8C0A0897CC28BEA24ADC";

	// Stands in for the last update date until one has been saved (dd-MM-yyyy).
	public static final String releaseDate = "01-06-2017";

	private static final Random random = new Random();

	public static boolean randomLoadFlag(Context context)
	{
		// Each call is an independent coin flip from one shared Random.
		return random.nextBoolean();
	}

	public static String getPlayStoreUrl(Context context)
	{
		// Fills the store_web_url format with this app's package name.
		return context.getString(R.string.store_web_url, context.getPackageName());
	}

	public static void openMarketPage(Activity activity)
	{
		openMarketPageFor(activity, activity.getPackageName());
	}

	public static void openMarketPageFor(Activity activity, String packageName)
	{
		openStorePage(activity,
				activity.getString(R.string.store_market_url, packageName),
				activity.getString(R.string.store_web_url, packageName));
	}

	public static void openPublisherPage(Activity activity)
	{
		String publisher = activity.getString(R.string.publisher_name);
		openStorePage(activity,
				activity.getString(R.string.publisher_market_url, publisher),
				activity.getString(R.string.publisher_web_url, publisher));
	}

	// Opens the store app, or the web page when no store app is there to handle it.
	private static void openStorePage(Activity activity, String marketUrl, String webUrl)
	{
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
		}
		catch (ActivityNotFoundException e)
		{
			ErrorReporter.logException(e);
			// If no app handles the web page either, this second startActivity throws
			// ActivityNotFoundException out of the method.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
		}
	}

	public static void shareAppGeneric(Activity activity)
	{
		// share_app_text takes two format arguments, first the app name and then the store link.
		String text = activity.getString(R.string.share_app_text,
				activity.getString(R.string.app_name), getPlayStoreUrl(activity));
		activity.startActivity(Intent.createChooser(createTextIntent(text), activity.getString(R.string.share_via)));
	}

	public static void sendFeedbackEmail(Activity activity)
	{
		// Stays empty if the package lookup fails, so the subject can still be built.
		String versionName = "";
		try
		{
			versionName = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			ErrorReporter.logException(e);
		}
		String subject = activity.getString(R.string.feedback_subject,
				activity.getString(R.string.app_name), versionName);
		// ACTION_SENDTO with a mailto: URI limits the targets to email apps.
		Intent intent = new Intent(Intent.ACTION_SENDTO,
				Uri.parse("mailto:" + activity.getString(R.string.feedback_email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
	}

	public static void shareAppTextViaWhatsApp(Activity activity, String text)
	{
		Intent intent = createTextIntent(text + "\n" + getPlayStoreUrl(activity));
		// Started without a chooser. If no app handles the intent after setPreferredPackage,
		// startActivity throws ActivityNotFoundException.
		AppUtils.setPreferredPackage(activity, intent, "com.whatsapp");
		activity.startActivity(intent);
	}

	public static void shareAppText(Activity activity, String text)
	{
		// For the text Read this, the shared text is Read this, followed by the store address on
		// the next line.
		Intent intent = createTextIntent(text + "\n" + getPlayStoreUrl(activity));
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_via)));
	}

	// A plain-text share of the given text.
	private static Intent createTextIntent(String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
}
