/*
 * Static logging helpers. Exceptions always go to Log.e under one fixed tag, while logDebug writes
 * only when the debug flag is on. logException uses the exception's own string as the message;
 * reportException uses its where text.
 */
package com.uk.sachikahani.util;

import android.content.Context;
import android.util.Log;

public class ErrorReporter
{
	private static final String TAG = "ErrorReporter";

	// Off until AppInitializer finds a debuggable build.
	private static boolean debug = false;

	public static void setDebug(boolean enabled)
	{
		debug = enabled;
	}

	public static void logException(Throwable e)
	{
		Log.e(TAG, String.valueOf(e), e);
	}

	public static void logDebug(String tag, String message)
	{
		if (debug)
		{
			Log.d(tag, message);
		}
	}

	public static void reportException(Context context, String where, Throwable e)
	{
		Log.e(TAG, where, e);
	}
}
