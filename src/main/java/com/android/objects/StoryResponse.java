/*
 * One story: its title, full and short descriptions, and image address.
 */
package com.android.objects;

public class StoryResponse
{
	public String s_title;
	public String description;
	public String short_description;
	public String image;
}
