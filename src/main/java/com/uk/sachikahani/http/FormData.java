package com.uk.sachikahani.http;

import com.loopj.android.http.RequestParams;

/**
 * The form fields of a request.
 */
public class FormData extends RequestParams
{
}
