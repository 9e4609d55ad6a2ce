/*
 * One shared instance keeps a flag that readyForInit sets to true and no shown code sets back; the
 * context argument is not used.
 */
package com.brabetra.sdk;

import android.content.Context;

/**
 * BannerManager may initialise only after the server has answered INIT with 200.
 */
public class BannerManager
{
	private static final BannerManager instance = new BannerManager();

	private boolean readyForInit;

	public static BannerManager getInstance()
	{
		return instance;
	}

	/**
	 * Records that INIT was answered with 200.
	 */
	public void readyForInit(Context context)
	{
		readyForInit = true;
	}

	public boolean isReadyForInit()
	{
		return readyForInit;
	}
}
