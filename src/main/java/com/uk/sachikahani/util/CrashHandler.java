/*
 * Uncaught-exception handler that logs the crash through ErrorReporter, then passes it to the
 * default handler that existed at construction, so the usual crash handling still follows.
 */
package com.uk.sachikahani.util;

import android.content.Context;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private final Context context;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public CrashHandler(Context context)
	{
		this.context = context;
		// Read once at construction; a default handler installed after that is not seen.
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e)
	{
		ErrorReporter.reportException(context, "Uncaught exception", e);
		if (previousHandler != null)
		{
			previousHandler.uncaughtException(thread, e);
		}
	}
}
