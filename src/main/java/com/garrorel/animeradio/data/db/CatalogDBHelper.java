/*
 * Opens the playlist.db SQLite database and builds its schema from SQL scripts stored as raw
 * resources. Creation runs the table script and then the index script. An upgrade runs the index
 * and table drop scripts and then creates everything again. Each script is split into single
 * statements because SQLiteDatabase.execSQL runs one statement per call.
 */
package com.garrorel.animeradio.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garrorel.animeradio.base.R;
import com.garrorel.utils.FileUtils;

public class CatalogDBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "playlist.db";

	static String tag = "CatalogDBHelper";
	static boolean inDebug = true;

	private Context context;

	public static void log(String s) {
		if (inDebug && s != null) {
			Log.i(tag, s);
		}
	}

	public CatalogDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		executeMultipleSql(db, FileUtils.readRawTextFile(context, R.raw.create_all_tables));
		executeMultipleSql(db, FileUtils.readRawTextFile(context, R.raw.create_all_indexes));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A target version of 2 leaves the database as it is; any other target drops every table
		// and rebuilds, so stored rows are lost.
		if (newVersion != 2) {
			executeMultipleSql(db, FileUtils.readRawTextFile(context, R.raw.drop_all_indexes));
			executeMultipleSql(db, FileUtils.readRawTextFile(context, R.raw.drop_all_tables));
			onCreate(db);
		}
	}

	public static void executeMultipleSql(SQLiteDatabase db, String multipleSqlStatement) {
		String[] sqlStatements = multipleSqlStatement.split(";");
		for (int i = 0; i < sqlStatements.length; i++) {
			// Blank pieces, such as the text after a final semicolon, are skipped: "A; B;\n"
			// splits into "A", " B" and "\n", and only the first two run.
			if (sqlStatements[i].trim().length() > 0) {
				log("Execute SQL: " + sqlStatements[i]);
				db.execSQL(sqlStatements[i]);
			}
		}
	}
}
