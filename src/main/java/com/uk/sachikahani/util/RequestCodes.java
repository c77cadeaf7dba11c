package com.uk.sachikahani.util;

public class RequestCodes
{
	// Kept apart from each other and from the literal codes 108, 111, 434 and 9824 used elsewhere.
	public static final int requestCodeShare = 201;
	public static final int requestCodeMarket = 202;
	public static final int requestStoragePermission = 203;
	public static final int requestLocationPermission = 204;

	// One day, the notification delay used when no time can be computed.
	public static final long refreshIntervalMs = 24L * 60 * 60 * 1000;
}
