package com.uk.sachikahani.imageloader;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The app's image loader: one instance for the whole process, set up by MyApplication.
 */
public class DataManager extends ImageLoader
{
	private static volatile DataManager instance;

	public static DataManager getInstance()
	{
		if (instance == null)
		{
			synchronized (DataManager.class)
			{
				if (instance == null)
				{
					instance = new DataManager();
				}
			}
		}
		return instance;
	}
}
