package com.uk.sachikahani.util;

import android.os.SystemClock;

public class Throttle
{
	// Uptime until which the gate stays closed, shared by the whole process.
	private static long blockedUntil = 0;

	public static boolean isBlocked()
	{
		return SystemClock.uptimeMillis() < blockedUntil;
	}

	public static void blockFor(long ms)
	{
		blockedUntil = SystemClock.uptimeMillis() + ms;
	}
}
