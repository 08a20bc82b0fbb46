/*
 * Wraps CatalogDBHelper and opens a writable database as soon as it is constructed, exposing it
 * through the public database field. Each open attempt first closes the helper and retries if
 * opening fails.
 */
package com.garrorel.animeradio.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CatalogDataSource {

	static String tag = "CatalogDataSource";
	static boolean inDebug = true;

	public static void log(String s) {
		if (inDebug && s != null) {
			Log.i(tag, s);
		}
	}

	private static final int DB_OPEN_ATTEMPS_COUNT = 5;

	public SQLiteDatabase database;
	private CatalogDBHelper dbHelper;

	public CatalogDataSource(Context context) {
		dbHelper = new CatalogDBHelper(context);
		open();
	}

	public void open() {
		open(0);
	}

	private void open(int tryNumber) {

		log("open attemp " + tryNumber);

		close();
		try {
			database = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			// tryNumber runs from 0 to 5, so there are six attempts in all; after the last failure
			// the exception is only printed and database is not reassigned.
			if (tryNumber < DB_OPEN_ATTEMPS_COUNT) {
				open(tryNumber + 1);
			}
		}

	}

	public void close() {
		dbHelper.close();
	}

}
