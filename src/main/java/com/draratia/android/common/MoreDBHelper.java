/*
 * Keeps the more-apps list in a local SQLite table, so it can be read back later. One helper per
 * process, made through instance, owns the database, and getAppList returns the rows in the order
 * addAppList inserted them. Each public list method is synchronized on that helper, so only one of
 * them runs at a time.
 */
package com.draratia.android.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Cache of the server's more-apps list, in its own database; the list is replaced wholesale by
 * clearAppList followed by addAppList.
 */
public class MoreDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ssl_more.db";
	private static final String TABLE_NAME = "moreapp";
	/**
	 * Read order of the columns: getAppList reads cursor index 0 as name through index 7 as
	 * package_name, so this array and those indexes must change together.
	 */
	private static final String[] COLUMNS = {
		"name", "verbose_name", "intro", "last_version", "icon", "url", "market", "package_name"
	};
	private static MoreDBHelper sInstance;

	private MoreDBHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	public static synchronized MoreDBHelper instance(Context context) {
		if (sInstance == null) {
			// Holds the application context rather than the caller's, because the single helper
			// outlives any one screen.
			sInstance = new MoreDBHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY,"
				+ "name VARCHAR,verbose_name VARCHAR,intro TEXT,last_version VARCHAR,icon BLOB,"
				+ "url VARCHAR,market VARCHAR,package_name VARCHAR);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * The cached apps in server order; empty, never null, when nothing is cached.
	 */
	public synchronized ArrayList<MoreAppData> getAppList() {
		ArrayList<MoreAppData> list = new ArrayList<MoreAppData>();
		// _id is the integer primary key and is assigned in increasing order on insert, so
		// ascending _id follows the order in which addAppList wrote the rows.
		Cursor c = getReadableDatabase().query(TABLE_NAME, COLUMNS, null, null, null, null, "_id asc");
		try {
			while (c.moveToNext()) {
				MoreAppData data = new MoreAppData();
				data.name = c.getString(0);
				data.verbose_name = c.getString(1);
				data.intro = c.getString(2);
				data.last_version = c.getString(3);
				data.icon = c.getBlob(4);
				data.url = c.getString(5);
				data.market = c.getString(6);
				data.package_name = c.getString(7);
				list.add(data);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized void clearAppList() {
		// Deletes every row but keeps the table.
		getWritableDatabase().delete(TABLE_NAME, null, null);
	}

	public synchronized void addAppList(ArrayList<MoreAppData> list) {
		SQLiteDatabase db = getWritableDatabase();
		// Each app becomes one row. A null field is stored as SQL NULL and is read back as null.
		// An empty list inserts nothing.
		for (MoreAppData data : list) {
			ContentValues cv = new ContentValues();
			cv.put("name", data.name);
			cv.put("verbose_name", data.verbose_name);
			cv.put("intro", data.intro);
			cv.put("last_version", data.last_version);
			cv.put("icon", data.icon);
			cv.put("url", data.url);
			cv.put("market", data.market);
			cv.put("package_name", data.package_name);
			db.insert(TABLE_NAME, null, cv);
		}
	}
}
