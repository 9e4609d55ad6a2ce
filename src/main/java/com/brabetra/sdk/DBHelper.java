/*
 * SQLiteOpenHelper opens the brabetra_sdk.db file and calls onCreate to build the events table
 * only when the file is new; saveEvent writes into a database that the caller has opened and must
 * close.
 */
package com.brabetra.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBHelper is the SDK's database: one table of requests kept to be sent later.
 */
public class DBHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "brabetra_sdk.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, link TEXT, params TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Keeps one request: its link and its built params, which may be null.
	 */
	public static void saveEvent(SQLiteDatabase db, String link, String params)
	{
		// The ? placeholders bind link and params as values, so quotes or ampersands in them are
		// stored as given.
		db.execSQL("INSERT INTO events (link, params) VALUES (?, ?)", new Object[] { link, params });
	}
}
