/*
 * One promoted app: its name, package, icon and banner addresses.
 */
package com.android.objects;

public class AppData
{
	public String app_name;
	public String package_name;
	public String app_icon_url;
	public String banner_url;
}
