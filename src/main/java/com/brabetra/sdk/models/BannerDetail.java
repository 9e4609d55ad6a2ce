/*
 * Holds one banner's ids, its portrait and landscape image URLs, its click URL and the image once
 * loaded.
 */
package com.brabetra.sdk.models;

import android.graphics.Bitmap;

public class BannerDetail
{
	public int campaign_id;
	public int banner_id;
	public int application_id;

	public String portrait_url;
	public String landscape_url;

	public String click_url;

	public Bitmap bannerImage;

	/**
	 * True if any of the three ids is zero or any of the three URLs is null; bannerImage is not
	 * checked.
	 */
	public boolean isEmpty()
	{
		return !(campaign_id != 0 && banner_id != 0 && application_id != 0 && portrait_url != null && landscape_url != null && click_url != null);
	}
}
