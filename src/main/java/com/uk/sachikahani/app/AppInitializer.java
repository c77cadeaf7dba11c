package com.uk.sachikahani.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.uk.sachikahani.util.ErrorReporter;

public class AppInitializer
{
	public static void init(Context context)
	{
		// Debug logging follows the debuggable flag of the build.
		boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		ErrorReporter.setDebug(debuggable);
	}
}
