/*
 * One shared instance holds the api key and debug flag that init stores; until init runs the
 * getters give null and false, and a later call replaces both.
 */
package com.brabetra.sdk;

/**
 * AFManager holds what the app gives the SDK: its api key and the debug flag. It sends nothing
 * itself.
 */
public class AFManager
{
	private static final AFManager instance = new AFManager();

	private String apiKey;
	private boolean debug;

	public static AFManager getInstance()
	{
		return instance;
	}

	/**
	 * Called once by the app, before the first request is sent.
	 */
	public void init(String apiKey, boolean debug)
	{
		this.apiKey = apiKey;
		this.debug = debug;
	}

	public String getApiKey()
	{
		return apiKey;
	}

	public boolean isDebug()
	{
		return debug;
	}
}
