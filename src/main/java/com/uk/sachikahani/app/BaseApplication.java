/*
 * Application base that logs its onCreate under the running subclass's simple name, only when
 * debug logging is on.
 */
package com.uk.sachikahani.app;

import android.app.Application;

import com.uk.sachikahani.util.ErrorReporter;

public class BaseApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		ErrorReporter.logDebug(getClass().getSimpleName(), "onCreate");
	}
}
