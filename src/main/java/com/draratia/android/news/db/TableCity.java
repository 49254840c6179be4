/*
 * Stores city names in the SQLite table "city", grouped by an integer flag and a pinyin string.
 * Each instance gets its database handle from BaseDB in the constructor and creates the table if
 * it is absent, so every query runs after construction. The readers return names in ascending _id
 * order. The writers bulk-insert a list under one flag and delete all rows of a flag, both while
 * holding the database object's monitor.
 */
package com.draratia.android.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratia.android.news.data.CityItem;

import java.util.ArrayList;

public class TableCity {
	public static final String _ID = "_id";
	public static final String CITY = "city";
	public static final String FLAG = "flag";
	public static final String PINYIN = "pinyin";
	public static final String TABEL_NAME = "city";
	/**
	 * The constructor calls openDB(context) on this object, and every method below uses the handle
	 * it returns.
	 */
	private BaseDB mBaseDB = BaseDB.getInstance();
	private SQLiteDatabase mDatabase;

	public TableCity(Context context) {
		mDatabase = mBaseDB.openDB(context);
		// IF NOT EXISTS lets each new instance run this without error; the column names here must
		// match the constants above.
		mDatabase.execSQL("CREATE TABLE IF NOT EXISTS city (_id INTEGER PRIMARY KEY,"
				+ "city VARCHAR,flag INTEGER, pinyin VARCHAR" + ");");
	}

	/**
	 * Both flag and pinyin must match exactly, and the int is bound as text; for example flag 1
	 * with pinyin "b" binds as "1" and "b". No match gives an empty list.
	 */
	public ArrayList<String> getAllCityByFlag(int flag, String pinyin) {
		ArrayList<String> cityList = new ArrayList<String>();
		String[] columns = {
			CITY
		};
		String selection = "flag=? AND pinyin=?";
		String[] selectionArgs = {
			""+flag,
			pinyin
		};
		// Column 0 is the only projected column, city, which is why the loop reads getString(0).
		Cursor c = mDatabase.query(TABEL_NAME, columns, selection, selectionArgs, null, null, _ID + " asc ");
		while (c != null && c.moveToNext()) {
			cityList.add(c.getString(0));
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return cityList;
	}

	/**
	 * Only _id is fetched, since just the row count is needed; moveToFirst fails on an empty
	 * result, so cityCount stays 0.
	 */
	public int getCityCountByFlag(int flag) {
		Cursor c = null;
		int cityCount = 0;
		try {
			String selection = "flag=?";
			String[] selectionArgs = {
				"" + flag
			};
			c = mDatabase.query(TABEL_NAME, new String[] {
				_ID
			}, selection, selectionArgs, null, null, null);
			if (c != null && c.moveToFirst()) {
				cityCount = c.getCount();
			}
		} finally {
			// The finally closes the cursor even when the query or getCount throws, and any
			// exception from close is discarded.
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {}
			}
		}
		return cityCount;
	}
	/**
	 * Same as the two-argument form but matches any pinyin.
	 */
	public ArrayList<String> getAllCityByFlag(int flag) {
		ArrayList<String> cityList = new ArrayList<String>();
		String[] columns = {
			CITY
		};
		String selection = "flag=? ";
		String[] selectionArgs = {
			"" + flag
		};
		Cursor c = mDatabase.query(TABEL_NAME, columns, selection, selectionArgs, null, null, _ID + " asc ");
		while (c != null && c.moveToNext()) {
			cityList.add(c.getString(0));
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return cityList;
	}

	/**
	 * Inserts are added to existing rows, not replacing them, so calling this twice with the same
	 * list leaves each city stored twice under the flag. An empty list commits an empty
	 * transaction.
	 */
	public void insertAllCityByFlag(ArrayList<CityItem> cityList, int flag) {
		synchronized (mDatabase) {
			mDatabase.beginTransaction();
			try {
				ContentValues cv;
				for (int i = 0; i < cityList.size() ; i++) {
					cv = new ContentValues();
					CityItem cityItem = cityList.get(i);
					cv.put(CITY, cityItem.mName);
					cv.put(FLAG, flag);
					cv.put(PINYIN, cityItem.mPinyin);
					mDatabase.insert(TABEL_NAME, null, cv);
				}
				// If any insert throws, this is skipped, and endTransaction rolls back every row
				// inserted so far.
				mDatabase.setTransactionSuccessful();
			} finally {
				mDatabase.endTransaction();
			}
		}
	}

	/**
	 * Removes every row with this flag; if none match, nothing changes.
	 */
	public void deleteAllCityByFlag(int flag) {
		synchronized (mDatabase) {
			String whereClause = "flag=?";
			String[] whereArgs = {
				""+flag
			};
			mDatabase.delete(TABEL_NAME, whereClause, whereArgs);
		}

	}
}
