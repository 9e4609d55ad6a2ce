/*
 * A single Robolectric test plays an app: it sets a device id and api key, sends one request of
 * each type and prints whether each went out. It then clears the active network so an event fails
 * and is saved to the events table. After restoring the network it replays each saved row, mapping
 * its link back to a RequestType and passing the stored params as the third constructor argument.
 */
package com.brabetra.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.brabetra.sdk.models.BaseModel;
import com.brabetra.sdk.models.BaseModel.RequestType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Example plays an app on a device that uses the SDK, against the server that ads.server names.
 * Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The device's part: its id.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

		AFManager.getInstance().init("example-key", true);
		send(context, "init", new BaseModel(RequestType.INIT, Map.of("campaign", "spring"), null));
		send(context, "event", new BaseModel(RequestType.EVENT, Map.of("name", "level_up"), null));
		send(context, "purchase", new BaseModel(RequestType.PURCHASE, Map.of("sku", "coins_100"), null));
		send(context, "impression", new BaseModel(RequestType.IMPRESSION, Map.of("banner_id", "7"), null));
		// This prints true only if the server answered the INIT request with 200.
		System.out.println("BannerManager ready: " + BannerManager.getInstance().isReadyForInit());

		// Offline, an event is kept for later, and sent again once the device is back online.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept here so it can be put back after the offline step.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
		BaseModel offline = new BaseModel(RequestType.EVENT, Map.of("name", "offline_event"), null);
		if (!send(context, "offline event", offline))
			offline.save(db);
		shadowOf(cm).setActiveNetworkInfo(network);
		try (Cursor kept = db.rawQuery("SELECT link, params FROM events", null))
		{
			while (kept.moveToNext())
			{
				// getRequestTypeBylink gives null for a link it does not know.
				RequestType type = RequestType.getRequestTypeBylink(kept.getString(0));
				// Extras are null here, and the stored params are sent as they are.
				send(context, "kept " + kept.getString(0), new BaseModel(type, null, kept.getString(1)));
			}
		}
		db.close();
	}

	private static boolean send(Context context, String what, BaseModel model)
	{
		boolean sent = model.trySend(context);
		System.out.println(what + " sent: " + sent);
		return sent;
	}
}
