/*
 * Prepares shared services when the process starts. AppInitializer runs before the base class's
 * onCreate; then the notification service is restarted, a user agent string is built and saved,
 * and the Universal Image Loader singleton is configured. The class also offers Flurry setup and
 * two helpers that send actions to FlurryAgent, optionally with screen and device details. Most
 * failures are caught and logged through ErrorReporter rather than thrown to callers.
 */
package com.uk.sachikahani;

import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.flurry.android.FlurryAgent;
import com.uk.sachikahani.app.AppInitializer;
import com.uk.sachikahani.app.BaseApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.uk.sachikahani.util.AppUtils;
import com.uk.sachikahani.util.ErrorReporter;

import java.io.File;
import java.util.HashMap;

public class MyApplication extends BaseApplication
{
	private String TAG = getClass().getSimpleName();

	@Override
	public void onCreate()
	{
		// Runs ahead of super.onCreate, so AppInitializer has finished before BaseApplication's
		// own startup work.
		AppInitializer.init(getApplicationContext());
		super.onCreate();
		AppUtils.restartNotificationService(true, getApplicationContext());
		try
		{
			// Builds a suffix such as "(42;1.3.0)" from versionCode and versionName, looking up
			// the package info once for each field.
			String version_name = "("
					+ getApplicationContext()
							.getPackageManager()
							.getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode
					+ ";"
					+ getApplicationContext()
							.getPackageManager()
							.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName
					+ ")";
			// Appended directly to the system http.agent value with no space; if that property is
			// unset, string concatenation makes the result begin with "null".
			String user_agent = System.getProperty("http.agent") + version_name;
			AppUtils.saveString(getApplicationContext(), "USER_AGENT", user_agent);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Reached only if the app's own package lookup fails, in which case no user agent is
			// saved.
			ErrorReporter.logException(e);
		}
		initImageLoader();
	}

	/**
	 * Any failure here is only logged, which leaves the ImageLoader uninitialised for later callers.
	 */
	public void initImageLoader()
	{
		try
		{
			// Passing true lets the library prefer external storage for the cache directory. The
			// configuration uses three loader threads, a weakly held memory cache and a disk cache
			// with no size limit in that directory; every display call falls back to the default
			// options of memory and disk caching, EXIF rotation, ARGB_8888 bitmaps and exact
			// scaling.
			File cacheDir = StorageUtils.getCacheDirectory(
					getApplicationContext(), true);
			ErrorReporter.logDebug(TAG, "cacheDir:" + cacheDir.getAbsolutePath());
			// Configure image options
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.imageScaleType(ImageScaleType.EXACTLY).build();

			// Configure application with image loader settings
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext()).threadPoolSize(3)
					.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
					.diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir))
					.defaultDisplayImageOptions(defaultOptions).build();

			// Initialize the image loader with this configuration
			ImageLoader.getInstance().init(config);
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void initFlurry()
	{
		try
		{
			// Flurry's own logging is switched off before init, and the API key comes from the
			// ga_trackingId string resource.
			FlurryAgent.setLogEnabled(false);
			
			FlurryAgent.init(getApplicationContext(),
					getApplicationContext().getString(R.string.ga_trackingId));
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}
	
	/**
	 * Google Play services count as present when PackageManager can return their package info; a
	 * NameNotFoundException means absent, and the result is also written to the debug log.
	 */
	private boolean isPlayServicesInstalled() {
        boolean installed = true;
        String tag = "checkPlayServices";
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo("com.google.android.gms", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        ErrorReporter.logDebug(tag, "app_installed:" + installed);
        return installed;
    }

	public void logScreenEvent(String category, String screen, String action)
	{
		try
		{
			final HashMap<String, String> params;
			// Only the screens "Start App" and "Facebook", matched case-insensitively, get the
			// device_name and google_play_service entries. Every other screen sends just app_store
			// and app_screen, so "facebook" sends four parameters and "Home" sends two.
			if(!screen.equalsIgnoreCase("Start App") && !screen.equalsIgnoreCase("Facebook")){
				params = new HashMap<String, String>(2);
				params.put("app_store", category);
				params.put("app_screen", screen);
			}else{
				params = new HashMap<String, String>(4);
				params.put("app_store", category);
				params.put("app_screen", screen);
				// Fallback kept if reading the stored screen_information throws; normally that
				// stored string is appended straight after "maker:model".
				String device_detail_data = android.os.Build.MANUFACTURER + ": " + android.os.Build.MODEL;
				try
				{
					device_detail_data = Build.MANUFACTURER + ":"
							+ android.os.Build.MODEL
					+ AppUtils.getString(getApplicationContext(), "screen_information","");
				}
				catch (Exception e)
				{
					ErrorReporter.logException(e);
				}
				params.put("device_name", device_detail_data);
				if(isPlayServicesInstalled()){
					params.put("google_play_service", "Google Play Service Available");
				}else{
					params.put("google_play_service", "Google Play Service Not Available");
				}
			}
			// The action is the Flurry event name, and the map holds its parameters.
			FlurryAgent.logEvent(action, params);
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}

	public void logEvent(String action)
	{
		try
		{
			// Sends the event with no parameters; exceptions are logged, not thrown.
			FlurryAgent.logEvent(action);
		}
		catch (Exception e)
		{
			ErrorReporter.logException(e);
		}
	}

}
