/*
 * Robolectric tests that run the AdServer stub on a free local port and point the ads.server
 * property at its /api path. Each test then compares the path and form body that BaseModel.trySend
 * posts with what the server received. setUp sets device id dev1 and api key key1 before each
 * test, and tearDown stops the server and clears the property.
 */
package com.brabetra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brabetra.sdk.models.BannerDetail;
import com.brabetra.sdk.models.BaseModel;
import com.brabetra.sdk.models.BaseModel.RequestType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SdkTest
{
	private Context context;
	private AdServer server;
	private String api;

	@Before
	public void setUp() throws Exception
	{
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
		AFManager.getInstance().init("key1", false);
		// Port 0 lets the system pick a free port, which the next line reads back.
		server = new AdServer(0);
		api = "http://127.0.0.1:" + server.server.getAddress().getPort() + "/api";
		System.setProperty("ads.server", api);
	}

	@After
	public void tearDown()
	{
		server.server.stop(0);
		System.clearProperty("ads.server");
	}

	private String common()
	{
		// Tracking requests begin with these three fields in this order, for example
		// device_id=dev1&application_id=<package>&platform=1.
		return "device_id=dev1&application_id=" + context.getPackageName() + "&platform=1";
	}

	private void assertTracked(RequestType type, String path)
	{
		assertTrue(new BaseModel(type, Map.of("k", "a b"), null).trySend(context));
		// The space in "a b" arrives as +, so extras are form-encoded, and received holds exactly
		// one entry, so one send makes one POST.
		assertEquals(List.of("/api" + path + " " + common() + "&k=a+b"), server.received);
	}

	private void setNetwork(NetworkInfo info)
	{
		// A null active network makes the device count as offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	// The only test that answers INIT with 200, so BannerManager is not ready before it.
	@Test
	public void registerDeviceMakesBannerManagerReadyOnlyOn200()
	{
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei1");
		// The stub answers /missing/device/init with 404, yet trySend still returns true, so its
		// result says that a reply came back, not that it was 200.
		System.setProperty("ads.server", api.replace("/api", "/missing"));
		assertTrue(new BaseModel(RequestType.INIT, null, null).trySend(context));
		assertEquals("/missing/device/init", server.received.get(0).split(" ")[0]);
		assertFalse(BannerManager.getInstance().isReadyForInit());
		// A reply with no body, such as 204, is read too.
		server.server.createContext("/empty", exchange -> exchange.sendResponseHeaders(204, -1));
		System.setProperty("ads.server", api.replace("/api", "/empty"));
		assertTrue(new BaseModel(RequestType.INIT, null, null).trySend(context));
		assertFalse(BannerManager.getInstance().isReadyForInit());

		System.setProperty("ads.server", api);
		assertTrue(new BaseModel(RequestType.INIT, Map.of("campaign", "spring"), null).trySend(context));
		// The index is 1 because the /empty request was not recorded.
		String body = server.received.get(1);
		// INIT sends the device fields first, in a fixed order, with the api key and the extras
		// last.
		assertTrue(body, body.startsWith("/api/device/init wifi=0&lang=" + Locale.getDefault().getLanguage()
				+ "&device_id=dev1&imei=imei1&operator="));
		assertTrue(body, body.contains("&mac=02%3A00%3A00%3A00%3A00%3A00&platform=1&device_type="));
		assertTrue(body, body.endsWith("&type=1&os_version=35&sdk_version=104&application_id=" + context.getPackageName()
				+ "&api_key=key1&campaign=spring"));
		assertTrue(BannerManager.getInstance().isReadyForInit());
	}

	@Test
	public void trackPurchase()
	{
		assertTracked(RequestType.PURCHASE, "/device/purchase");
	}

	@Test
	public void trackEvent()
	{
		assertTracked(RequestType.EVENT, "/device/event");
	}

	@Test
	public void trackImpression()
	{
		// Impressions go under /adv, not under /device like the other tracking requests.
		assertTracked(RequestType.IMPRESSION, "/adv/track-impression");
	}

	@Test
	public void offlineOrUnreachableSendsNothing()
	{
		setNetwork(null);
		// With no active network trySend returns false and the server gets nothing.
		assertFalse(new BaseModel(RequestType.EVENT, null, null).trySend(context));
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Online but with the server stopped, the failed connection also gives false.
		server.server.stop(0);
		assertFalse(new BaseModel(RequestType.EVENT, null, null).trySend(context));
		assertEquals(List.of(), server.received);
	}

	@Test
	public void saveKeepsLinkAndBuiltParams()
	{
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		setNetwork(null);
		BaseModel model = new BaseModel(RequestType.EVENT, Map.of("k", "v"), null);
		// The send fails offline, yet the saved row holds the built params, not null.
		model.trySend(context);
		model.save(db);
		try (Cursor row = db.rawQuery("SELECT link, params FROM events", null))
		{
			assertTrue(row.moveToNext());
			assertEquals("/device/event", row.getString(0));
			assertEquals(common() + "&k=v", row.getString(1));
			assertFalse(row.moveToNext());
		}
		db.close();
	}

	@Test
	public void keptRequestIsSentAgainUnchanged()
	{
		RequestType type = RequestType.getRequestTypeBylink("/device/purchase");
		// Given stored params, the new extras are ignored and the body is sent exactly as stored,
		// without the common fields.
		assertTrue(new BaseModel(type, Map.of("k", "new"), "device_id=kept&k=old").trySend(context));
		assertEquals(List.of("/api/device/purchase device_id=kept&k=old"), server.received);
		assertNull(RequestType.getRequestTypeBylink("/device/unknown"));
	}

	@Test
	public void bannerIsEmptyWithoutAnIdOrUrl()
	{
		BannerDetail banner = new BannerDetail();
		banner.campaign_id = banner.banner_id = banner.application_id = 1;
		banner.portrait_url = banner.landscape_url = banner.click_url = "http://banner";
		assertFalse(banner.isEmpty());
		// One null URL is enough to make the banner empty, and so is one id of zero.
		banner.landscape_url = null;
		assertTrue(banner.isEmpty());
		banner.landscape_url = "http://banner";
		banner.banner_id = 0;
		assertTrue(banner.isEmpty());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void wifiTabletIsReportedSo()
	{
		// The xlarge qualifier makes isTablet true, which INIT reports as type=2, and a connected
		// Wi-Fi network gives wifi=1.
		setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		String params = RequestType.INIT.getParams(context, null);
		assertTrue(params, params.startsWith("wifi=1&") && params.contains("&type=2&"));
	}

	@Test
	public void nullAndroidIdEmptiesTrackingButNotInit()
	{
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		// With no ANDROID_ID, tracking params collapse to the empty string, while INIT only leaves
		// out device_id.
		assertEquals("", RequestType.PURCHASE.getParams(context, null));
		String params = RequestType.INIT.getParams(context, null);
		assertTrue(params, params.startsWith("wifi=0&lang=") && !params.contains("device_id") && params.contains("&platform=1&"));
	}

	@Test
	public void nullExtraDropsTheExtrasAfterIt()
	{
		// LinkedHashMap keeps insertion order, so a is read before the null b.
		Map<String, String> extras = new LinkedHashMap<>();
		extras.put("a", "1");
		extras.put("b", null);
		extras.put("c", "3");
		// The null value for b stops the extras there, so c=3 is never added, for INIT and EVENT
		// alike.
		assertTrue(RequestType.INIT.getParams(context, extras).endsWith("&api_key=key1&a=1"));
		assertEquals(common() + "&a=1", RequestType.EVENT.getParams(context, extras));
	}
}
