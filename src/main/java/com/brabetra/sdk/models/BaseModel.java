/*
 * Builds form-encoded POST bodies for four server endpoints and sends them over HTTP. A BaseModel
 * holds a RequestType, an optional map of extra fields and an optional body built in advance.
 * trySend builds the body from the RequestType only when none was given, then posts it to the
 * server address followed by the type's link. A successful INIT call then tells BannerManager it
 * is ready. save writes the link and body through DBHelper, and getRequestTypeBylink maps a stored
 * link back to its RequestType.
 */
package com.brabetra.sdk.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brabetra.sdk.AFManager;
import com.brabetra.sdk.BannerManager;
import com.brabetra.sdk.DBHelper;
import com.brabetra.sdk.Utils.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

/**
 * BaseModel is request for server
 */

public class BaseModel
{
	@SuppressWarnings("unused")
	private static final String TAG = "BaseModel";

	private RequestType requestType;
	/**
	 * Encoded request body; a non-null value passed to the constructor is sent unchanged and
	 * getParams is never called for it.
	 */
	private String requestParams;
	/**
	 * Extra key/value pairs appended after each type's standard fields; may be null or empty.
	 */
	private Map<String, String> rawParams;

	public BaseModel(RequestType rt, Map<String, String> params, String reqParams)
	{
		requestType = rt;
		rawParams = params;
		requestParams = reqParams;
	}

	/**
	 * Returns true once the server's response has been read, whatever its status: a 404 or 500
	 * reply still counts as sent. An offline device, or an exception while connecting, writing or
	 * reading the status, returns false. The body is built before the online check, so a later
	 * save sees it even when nothing went out.
	 */
	public boolean trySend(Context context)
	{
		boolean sent = false;
		String resultText = null;
		if (requestParams == null)
			requestParams = requestType.getParams(context, rawParams);
		if (Utils.isOnline(context))
		{
			HttpURLConnection connection = null;
			try
			{
				// The ads.server property points the SDK at another server.
				String server = System.getProperty("ads.server", "https://ads-server.example/api");
				if (AFManager.getInstance().isDebug())
				{
					StringBuilder sb = new StringBuilder();
					sb.append("request: ");
					sb.append(server);
					sb.append(requestType.getLink());
					sb.append(", Params: ");
					sb.append(requestParams);
				}
				URL url = new URL(server + requestType.getLink());

				connection = (HttpURLConnection) url.openConnection();
				// Timeouts are in milliseconds: 15 seconds to connect and 10 seconds waiting on
				// each read.
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);
				connection.setRequestMethod("POST");
				connection.setDoInput(true);
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
				wr.write(requestParams);
				wr.flush();
				wr.close();
				out.close();
				BufferedReader reader = null;
				// resultText becomes this prefix plus the body lines joined without separators,
				// e.g. "code: 200, text: " followed by the reply.
				StringBuilder sb = new StringBuilder();
				sb.append("code: ");
				sb.append(connection.getResponseCode());
				sb.append(", text: ");
				// 200
				boolean responseOk = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
				if (responseOk)
				{
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String reply;
					while ((reply = reader.readLine()) != null)
					{
						sb.append(reply);
					}
					reader.close();
					resultText = sb.toString();
				}
				else if (connection.getErrorStream() != null)
				{
					// Any status other than 200 reads the error body, if there is one, instead of the
					// input stream.
					reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
					String reply;
					while ((reply = reader.readLine()) != null)
					{
						sb.append(reply);
					}
					reader.close();
					resultText = sb.toString();
				}
				// once the response has been read, later failures still count as sent
				try
				{
					// Only a 200 reply to INIT lets BannerManager continue its setup; other types
					// and statuses skip that call.
					if (responseOk && requestType == RequestType.INIT)
					{
						BannerManager.getInstance().readyForInit(context);
					}
					connection.connect();
				}
				catch (Exception e)
				{
					resultText = e.getMessage();
					e.printStackTrace();
				}
				// Reached even for non-200 statuses and after an inner failure, so the caller gets
				// true whenever a response status came back.
				sent = true;
			}
			catch (Exception e)
			{
				resultText = e.getMessage();
				e.printStackTrace();
			}
			finally
			{
				// Disconnecting closes the streams and the socket that a failure leaves open.
				if (connection != null)
					connection.disconnect();
			}
			if (AFManager.getInstance().isDebug())
			{
				StringBuilder sb1 = new StringBuilder();
				sb1.append(requestType.getLink());
				sb1.append(" return: ");
				sb1.append(resultText);
			}

		}
		return sent;
	}

	/**
	 * Stores the link and the current body; a null requestType writes nothing. The body is still
	 * null here unless it was passed in or trySend has built it.
	 */
	public void save(SQLiteDatabase db)
	{
		if (requestType != null)
		{
			DBHelper.saveEvent(db, requestType.getLink(), requestParams);
		}
	}

	/**
	 * Each constant pairs an endpoint path with a body builder; the path serves both as the URL
	 * suffix and as the key save stores.
	 */
	public enum RequestType
	{
		INIT("/device/init"),  //$NON-NLS-1$
		PURCHASE("/device/purchase"),  //$NON-NLS-1$
		EVENT("/device/event"),  //$NON-NLS-1$
		IMPRESSION("/adv/track-impression"),  //$NON-NLS-1$
		;

		String link;

		private RequestType(String link)
		{
			this.link = link;
		}

		public final String getLink()
		{
			return link;
		}

		/**
		 * Linear search over the links; an unknown or null link yields null.
		 */
		public static RequestType getRequestTypeBylink(String requestLink)
		{
			for (RequestType rt : RequestType.values())
			{
				if (rt.getLink().equals(requestLink))
					return rt;
			}
			return null;
		}

		/**
		 * Picks the builder by comparing this constant's link with each known link. The four links
		 * differ, so exactly one branch runs and every constant gets a non-null string.
		 */
		public final String getParams(Context context, Map<String, String> rawParams)
		{
			String result = null;
			if (INIT.getLink().equals(link))
				result = getInitParams(context, rawParams);
			else if (PURCHASE.getLink().equals(link))
				result = getPurchaseParams(context, rawParams);
			else if (EVENT.getLink().equals(link))
				result = getEventParams(context, rawParams);
			else if (IMPRESSION.getLink().equals(link))
				result = getImpressionParams(context, rawParams);
			return result;
		}

		/**
		 * Each field has its own try, so a lookup that throws, for instance URLEncoder.encode
		 * given a null value, drops only that field and later fields still follow. The body starts
		 * with wifi= and every later field carries a leading &.
		 */
		private String getInitParams(Context context, Map<String, String> p)
		{
			StringBuilder sb = new StringBuilder();
			try
			{
				sb.append("wifi=" + URLEncoder.encode(Utils.isWiFi(context) ? "1" : "0", "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				sb.append("&lang=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				sb.append("&device_id=" + URLEncoder.encode(Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID), "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// IMEI, operator and carrier share one try: if getDeviceId throws, both names
				// after it are left out as well.
				sb.append("&imei=" + URLEncoder.encode(tm.getDeviceId(), "UTF-8"));
				sb.append("&operator=" + URLEncoder.encode(tm.getNetworkOperatorName(), "UTF-8"));
				sb.append("&carrier=" + URLEncoder.encode(tm.getSimOperatorName(), "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wInfo = wifiManager.getConnectionInfo();
				sb.append("&mac=" + URLEncoder.encode(wInfo.getMacAddress(), "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				sb.append("&platform=" + URLEncoder.encode("1", "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			//GAID
			AdvertisingIdClient.Info adInfo = null;
			try
			{
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				// adInfo is still null when getAdvertisingIdInfo failed, so this append throws and
				// advertice_id is left out.
				sb.append("&advertice_id=" + URLEncoder.encode(adInfo.getId(), "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				sb.append("&device_type=" + URLEncoder.encode(manufacturer + " " + model, "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				// type is 2 when Utils.isTablet reports a tablet and 1 otherwise.
				sb.append("&type=" + URLEncoder.encode(Utils.isTablet(context) ? "2" : "1", "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				// SDK_INT is sent as its decimal number, e.g. 28 becomes os_version=28.
				sb.append("&os_version=" + URLEncoder.encode("" + Build.VERSION.SDK_INT, "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				sb.append("&sdk_version=" + URLEncoder.encode("104", "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
				sb.append("&app_version=" + URLEncoder.encode(appVersion, "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				sb.append("&application_id=" + URLEncoder.encode("" + context.getPackageName(), "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				sb.append("&api_key=" + URLEncoder.encode(AFManager.getInstance().getApiKey(), "UTF-8"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				// Caller fields come last, in the map's iteration order. Keys are appended
				// unencoded while values are encoded, so {"level": "5 up"} adds &level=5+up. A
				// null value throws and ends the loop, dropping that key and every one after it.
				if (p != null && !p.isEmpty())
				{
					for (String k : p.keySet())
					{
						sb.append("&" + k + "=" + URLEncoder.encode(p.get(k), "UTF-8"));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return sb.toString();
		}

		/**
		 * A single try covers every field, so the first failure, such as a null Android ID, stops
		 * the body there and returns what was built so far. platform is appended without encoding.
		 */
		private String getPurchaseParams(Context context, Map<String, String> p)
		{
			String android_id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			StringBuilder sb = new StringBuilder();
			try
			{
				sb.append("device_id=" + URLEncoder.encode(android_id, "UTF-8"));
				sb.append("&application_id=" + URLEncoder.encode("" + context.getPackageName(), "UTF-8"));
				sb.append("&platform=" + "1");
				if (p != null && !p.isEmpty())
				{
					for (String k : p.keySet())
					{
						sb.append("&" + k + "=" + URLEncoder.encode(p.get(k), "UTF-8"));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return sb.toString();
		}

		/**
		 * Builds the same fields with the same failure handling as getPurchaseParams; only the
		 * endpoint it is posted to differs.
		 */
		private String getEventParams(Context context, Map<String, String> p)
		{
			String android_id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			StringBuilder sb = new StringBuilder();
			try
			{
				sb.append("device_id=" + URLEncoder.encode(android_id, "UTF-8"));
				sb.append("&application_id=" + URLEncoder.encode("" + context.getPackageName(), "UTF-8"));
				sb.append("&platform=" + "1");
				if (p != null && !p.isEmpty())
				{
					for (String k : p.keySet())
					{
						sb.append("&" + k + "=" + URLEncoder.encode(p.get(k), "UTF-8"));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return sb.toString();
		}

		/**
		 * Same body shape as the purchase and event builders: device_id first with no leading &,
		 * then application_id, platform and the caller's fields.
		 */
		private String getImpressionParams(Context context, Map<String, String> p)
		{
			String android_id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			StringBuilder sb = new StringBuilder();
			try
			{
				sb.append("device_id=" + URLEncoder.encode(android_id, "UTF-8"));
				sb.append("&application_id=" + URLEncoder.encode("" + context.getPackageName(), "UTF-8"));
				sb.append("&platform=" + "1");
				if (p != null && !p.isEmpty())
				{
					for (String k : p.keySet())
					{
						sb.append("&" + k + "=" + URLEncoder.encode(p.get(k), "UTF-8"));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return sb.toString();
		}
	}
}
