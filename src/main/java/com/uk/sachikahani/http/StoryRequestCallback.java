package com.uk.sachikahani.http;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Answers of a StoryRequest, delivered on the thread that made the callback.
 */
public abstract class StoryRequestCallback extends AsyncHttpResponseHandler
{
}
