package com.uk.sachikahani.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

public class StoryRequest extends AsyncHttpClient
{
	/**
	 * Posts the form to the url; the answer reaches the callback.
	 */
	public void request(Context context, String url, FormData formData, StoryRequestCallback callback)
	{
		post(context, url, formData, callback);
	}
}
