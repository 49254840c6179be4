/*
 * Caches a list of app entries in the SQLite table "moreapp". insertItem writes eight fields per
 * app, but getAllItemList reads back only five of them in _id order: verbose name, url, name, icon
 * bytes and package name. Intro, last version and market are stored but not returned by this
 * table. deleteAllItems empties the table, and inserts never replace rows, so replacing the list
 * means deleting and then inserting each item.
 */
package com.draratia.android.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratia.android.news.data.AppItemInfo;

import java.util.ArrayList;

public class TableMoreapp {
	/**
	 * These names must match the columns in the CREATE TABLE below.
	 */
	private final String TABEL_NAME = "moreapp";
	private final String _ID = "_id";
	private final String NAME = "name";
	private final String VERBOSE_NAME = "verbose_name";
	private final String INTRO = "intro";
	private final String LAST_VERSION = "last_version";
	private final String ICON = "icon";
	private final String URL = "url";
	private final String PACKNAME="packname";
	private final String MARKET = "market";
	private BaseDB mBaseDB = BaseDB.getInstance();
	private SQLiteDatabase mDatabase;
	
	public TableMoreapp(Context context){
		mDatabase = mBaseDB.openDB(context);
		mDatabase.execSQL("CREATE TABLE IF NOT EXISTS moreapp (_id INTEGER PRIMARY KEY,"
				+ "name VARCHAR,verbose_name VARCHAR,intro TEXT,"
				+ "last_version VARCHAR,icon BLOB,url VARCHAR,packname VARCHAR,market VARCHAR"
				+ ");");
	}
	public ArrayList<AppItemInfo> getAllItemList() {
		ArrayList<AppItemInfo> items = new ArrayList<AppItemInfo>();
		// The getX indices in the loop follow this projection order, so reordering it means
		// changing every index.
		Cursor c = mDatabase.query(TABEL_NAME, new String[] {
			VERBOSE_NAME, URL, NAME, ICON, PACKNAME
		}, null, null, null, null, _ID + " asc");
		while (c != null && c.moveToNext()) {
			AppItemInfo item = new AppItemInfo();
			item.verboseName = c.getString(0);
			item.url = c.getString(1);
			item.name = c.getString(2);
			// Reads the BLOB column as raw bytes, which are null when the icon was stored as null.
			item.icon = c.getBlob(3);
			item.packName = c.getString(4);
			items.add(item);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return items;
	}

	public void deleteAllItems() {
		// With a null where clause, every row is deleted.
		mDatabase.delete(TABEL_NAME, null, null);
	}

	/**
	 * No duplicate check is made; inserting the same item twice gives two rows.
	 */
	public void insertItem(AppItemInfo item) {
		ContentValues cv = new ContentValues();
		cv.put(NAME, item.name);
		cv.put(VERBOSE_NAME, item.verboseName);
		cv.put(INTRO, item.intro);
		cv.put(LAST_VERSION, item.lastVersion);
		cv.put(ICON, item.icon);
		cv.put(URL, item.url);
		cv.put(MARKET, item.market);
		cv.put(PACKNAME, item.packName);
		mDatabase.insert(TABEL_NAME, null, cv);
	}
}
