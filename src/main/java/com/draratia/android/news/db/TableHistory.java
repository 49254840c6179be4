/*
 * Keeps a history of query strings in the SQLite table "history", one list per integer flag, each
 * row stamped with a datetime string. insertAItem first deletes any row with the same query and
 * flag and then inserts it again with the current time. As a result each query appears once per
 * flag, and re-entering one moves it to the front of getAllHistoryItem's newest-first list.
 * delteteAllItem clears one flag's list.
 */
package com.draratia.android.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratia.android.news.data.HistoryItemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TableHistory {
	public static final String _ID = "_id";
	public static final String QUERY = "query";
	public static final String FLAG = "flag";
	public static final String DATETIME = "datetime";
	/**
	 * Values stored in the flag column; the methods accept any int, not only these three.
	 */
	public static final int NATION = 0;
	public static final int LOCAL = 1;
	public static final int DIARY = 2;
	public static final String TABEL_NAME = "history";
	private BaseDB mBaseDB = BaseDB.getInstance();
	private SQLiteDatabase mDatabase;

	public TableHistory(Context context) {
		mDatabase = mBaseDB.openDB(context);
		mDatabase.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY," + "query VARCHAR,"
				+ "flag INTEGER," + "datetime DATETIME" + ");");
	}

	/**
	 * Returns the query text and the stored datetime string for each row of the flag, or an empty
	 * list when there are none.
	 */
	public ArrayList<HistoryItemInfo> getAllHistoryItem(int flag) {
		ArrayList<HistoryItemInfo> matchList = new ArrayList<HistoryItemInfo>();
		String[] columns = {QUERY,DATETIME};
		String selection = "flag=?";
		String[] selectionArgs = {""+flag};
		// The datetime text sorts chronologically only because insertAItem writes the fixed-width
		// "yyyy-MM-dd HH:mm:ss" form; the newer _id comes first within the same second.
		String orderby = TableHistory.DATETIME + " desc,"+TableHistory._ID+" desc";
		Cursor c = mDatabase.query(TABEL_NAME, columns, selection, selectionArgs, null, null, orderby);
		while (c != null && c.moveToNext()) {
			HistoryItemInfo item = new HistoryItemInfo();
			item.content = c.getString(0);
			item.datetime = c.getString(1);
			matchList.add(item);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return matchList;
	}
	
	/**
	 * Deletes every history row of the given flag.
	 */
	public void delteteAllItem(int flag){
		String whereClaure = FLAG +"=?";
		String[] selectionArgs = {""+flag};
		mDatabase.delete(TABEL_NAME, whereClaure, selectionArgs);
	}
	public void insertAItem(String query , int flag){
		// Matching uses SQLite's default "=" comparison, so "News" and "news" count as different
		// queries.
		String whereClaure = QUERY + " = ? AND " +FLAG + "=?";
		String[] selectionArgs = {query,""+flag};
		// The earlier copy is removed first. For example, entering "a", then "b", then "a" again
		// leaves two rows, with "a" holding the newest time.
		mDatabase.delete(TABEL_NAME, whereClaure, selectionArgs);
		ContentValues cv = new ContentValues();
		cv.put(QUERY, query);
		cv.put(FLAG, flag);	
		Date d = new Date();
		// Formats in the device's default time zone, so stored times are local clock times.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateNowStr = sdf.format(d);
		cv.put(DATETIME, dateNowStr);
		mDatabase.insert(TABEL_NAME, null, cv);
	}
}
