/*
 * Holds plain public fields with no logic. statuscode is a boolean here, unlike the int in
 * Category, and appDatas holds one AppData per promoted app.
 */
package com.android.objects;

import java.util.ArrayList;

/**
 * The app-data answer: settings, ad unit ids and promoted apps.
 */
public class ResponseApp
{
	public boolean statuscode;
	public int rotate_data, disclaimer_data, add_data;
	public String google_banner_id, google_interstitial_id, google_native_id;
	public String facebook_banner_id, facebook_interstitial_id, facebook_native_id;
	public int interstitial_position, direct_position, rotate_position;
	public String category_id;
	public int update_app, current_version_code;
	public String update_url;
	public ArrayList<AppData> appDatas;
}
