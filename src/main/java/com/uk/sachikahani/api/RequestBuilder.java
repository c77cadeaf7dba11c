package com.uk.sachikahani.api;

import android.app.Activity;
import android.content.Context;

import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.loopj.android.http.RequestParams;
import com.uk.sachikahani.util.AppUtils;

/**
 * The server's addresses and the forms it is sent. Every address hangs off R.string.server_url.
 */
public class RequestBuilder
{
	private static String serverUrl(Context context)
	{
		return context.getString(R.string.server_url);
	}

	public static String getAppDataUrl(Context context)
	{
		return serverUrl(context) + "app_data";
	}

	public static RequestParams buildAppDataParams(Context context)
	{
		RequestParams formData = new RequestParams();
		formData.put("package_name", context.getPackageName());
		formData.put("version_code", String.valueOf(AppUtils.getVersionCode(context)));
		formData.put("device_id", AppUtils.getDeviceId(context));
		return formData;
	}

	/**
	 * The story list's address.
	 */
	public static String getStoriesUrl(Context context)
	{
		return serverUrl(context) + "stories";
	}

	/**
	 * The stories of the stored category_id, count of them from offset.
	 */
	public static RequestParams buildParams(Context context, String offset, String count)
	{
		RequestParams formData = new RequestParams();
		formData.put("category_id", AppUtils.getString(context, "category_id", ""));
		formData.put("offset", offset);
		formData.put("count", count);
		return formData;
	}

	/**
	 * The disclaimer page's address.
	 */
	public static String getDisclaimerUrl(Activity activity)
	{
		return serverUrl(activity) + "disclaimer.html";
	}
}
