/*
 * Pairs a status code with a list of stories, one StoryResponse per entry.
 */
package com.android.objects;

import java.util.ArrayList;

public class Category
{
	public int statuscode;
	public ArrayList<StoryResponse> storyData;
}
