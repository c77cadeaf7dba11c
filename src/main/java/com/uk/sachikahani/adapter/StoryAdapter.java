/*
 * Supplies a list view with story rows. setStories swaps in the whole list and notifies the view.
 * getView inflates row_story only when no recycled view is passed in, then fills the title, short
 * description and image. The image is reset to the placeholder before any load, so a recycled row
 * shows the placeholder, not the previous story's picture, until the new one arrives.
 */
package com.uk.sachikahani.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.StoryResponse;
import com.desi.hindi.kahani.sachchi.kahaniya.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The dashboard's story rows: title, short description and image.
 */
public class StoryAdapter extends BaseAdapter
{
	private Context context;
	private ImageLoader imageLoader;
	private ArrayList<StoryResponse> stories = new ArrayList<StoryResponse>();

	public StoryAdapter(Context context, ImageLoader imageLoader)
	{
		this.context = context;
		this.imageLoader = imageLoader;
	}

	/**
	 * The list is kept by reference, not copied, and must not be null, because getCount calls
	 * size() on it.
	 */
	public void setStories(ArrayList<StoryResponse> stories)
	{
		this.stories = stories;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return stories.size();
	}

	@Override
	public StoryResponse getItem(int position)
	{
		return stories.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the id, so ids follow list order and change when setStories
		// replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.row_story, parent, false);
		}
		StoryResponse story = getItem(position);
		((TextView) convertView.findViewById(R.id.row_title)).setText(story.s_title);
		((TextView) convertView.findViewById(R.id.row_desc)).setText(story.short_description);
		ImageView imageView = (ImageView) convertView.findViewById(R.id.row_image);
		imageView.setImageResource(R.drawable.place_holder);
		// A missing loader, or a null or empty image address, leaves the placeholder in place.
		if (imageLoader != null && story.image != null && story.image.length() > 0)
		{
			imageLoader.displayImage(story.image, imageView);
		}
		return convertView;
	}
}
