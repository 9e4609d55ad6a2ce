/*
 * Declares three callbacks a banner caller gets: load success, load failure with a cause, and
 * close.
 */
package com.brabetra.sdk.listeners;

public interface IBMBannerListener
{
	void onLoadSuccess();

	void onLoadFailure(String cause);

	void onBannerClosed();
}
