/*
 * Each check reads the device state afresh on every call and keeps nothing between calls.
 */
package com.brabetra.sdk.Utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and screen checks on the device.
 */
public class Utils
{
	/**
	 * getActiveNetworkInfo gives null when no network is active, so both callers test for null
	 * first.
	 */
	private static NetworkInfo activeNetwork(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isOnline(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWiFi(Context context)
	{
		NetworkInfo info = activeNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * A screen of size large or more is a tablet.
	 */
	public static boolean isTablet(Context context)
	{
		// The mask keeps only the size bits, and sizes rise from small to xlarge, so large and
		// xlarge both count as a tablet.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
