/*
 * Stores news items in the SQLite table "news", where every lookup and update matches on origin_id
 * rather than the table's _id. insertItem merges list data into the row for an origin_id, reading
 * an empty city as a channel-list item and an empty channel as a city-list item. insertDetail
 * writes the full article fields. The list readers return light items per city, channel or
 * favorite flag, while getNewsItemInfoById returns one full row. Small setters update single
 * columns such as the read, favorite, dug and buried flags, which default to 0 in the schema.
 */
package com.draratia.android.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draratia.android.news.data.NewsItemInfo;

import java.util.ArrayList;

public class TableNews {
	public static final String _ID = "_id";
	/**
	 * Item key used in every where clause of this class; _ID is used only as a sort tie-breaker.
	 */
	public static final String ORIGIN_ID = "origin_id";
	public static final String TITLE = "title";
	public static final String CITY = "city";
	public static final String CHANNEL="channel";
	public static final String URL = "url";
	public static final String SITE_URL = "site_url";
	public static final String SOURCE = "source";
	public static final String DIGEST = "digest";
	public static final String CONTENT = "content";
	public static final String COMMENTS_NUMBER = "comments_number";
	public static final String ORIGINAL_WEIBO_ID = "original_weibo_id";
	public static final String DIG = "dig";
	public static final String BURY = "bury";
	public static final String ISDUG = "isdug";
	public static final String ISBURIED = "isburied";
	public static final String DATETIME = "datetime";
	public static final String ISFAVORITE = "isfavorite";
	public static final String ISLOCALFAVORITE="islocalfavorite";
	public static final String ISREAD = "isread";
	public static final String TABEL_NAME = "news";
	public static final String ORIGINAL_PIC = "original_pic";
	public static final String BMIDDLE_PIC = "bmiddle_pic";
	public static final String THUMBNAIL_PIC = "thumbnail_pic";
	public static final String HOT_TIME= "hot_time";
	private BaseDB mBaseDB = BaseDB.getInstance();
	private SQLiteDatabase mDatabase;

	
	public TableNews(Context context) {
		mDatabase = mBaseDB.openDB(context);
		// Because of IF NOT EXISTS, a column added to this statement is not added to a table that
		// already exists, and getColumnIndex returns -1 for it.
		mDatabase.execSQL("CREATE TABLE " + "IF NOT EXISTS" + " news (_id INTEGER PRIMARY KEY," + "origin_id INTEGER,"
				+ "isfavorite INTEGER DEFAULT 0,"+"islocalfavorite INTEGER DEFAULT 0,"
				+ "isread INTEGER DEFAULT 0," + "title VARCHAR,"
				+ "city VARCHAR,"+"channel VARCHAR,"+"url VARCHAR," + "site_url VARCHAR," + "source VARCHAR," + "digest VARCHAR,"
				+ "content TEXT," + "comments_number INTEGER," + "original_weibo_id INTEGER," + "dig INTEGER,"
				+ "bury INTEGER," + "datetime DATETIME," + "isdug INTEGER DEFAULT 0, "
				+ "isburied INTEGER DEFAULT 0, " 
				+ ORIGINAL_PIC + " VARCHAR, "
				+ BMIDDLE_PIC + " VARCHAR, "
				+ THUMBNAIL_PIC + " VARCHAR, "
				+ HOT_TIME + " DATETIME"	
				+ ");");
	}

	/**
	 * Returns at most number items, newest datetime first, with ties in ascending _id order. For
	 * example, number 20 with 5 matching rows gives 5 items, and number 0 or less gives an empty
	 * list.
	 */
	public ArrayList<NewsItemInfo> getNewsItemInfoByCity(String city, int number) {
		ArrayList<NewsItemInfo> matchList = new ArrayList<NewsItemInfo>();
		Cursor c = mDatabase.query(TABEL_NAME, new String[] {
				TITLE, DIGEST, DATETIME, ISREAD, ORIGIN_ID, COMMENTS_NUMBER
		}, "city=?", new String[] {city}, null, null, "datetime desc," + _ID + " asc");
		while (c != null && c.moveToNext() && number > 0) {
			NewsItemInfo item = new NewsItemInfo();
			item.title = c.getString(0);
			item.digest = c.getString(1);
			item.datetime = c.getString(2);
			item.isRead = c.getInt(3);
			item.originId = c.getLong(4);
			item.commentsNumber = c.getInt(5);
			matchList.add(item);
			number--;
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return matchList;
	}
	/**
	 * 从数据库中获得新闻列表数据
	 * @param channel 获得的新闻列表数据所在的新闻频道，即为tab名称
	 * @param number 一次获得的新闻数目
	 * @param hottimeSort 是否按照热词时间从新到旧排序
	 */
	public ArrayList<NewsItemInfo> getNewsItemInfoByChannel(String channel, int number, boolean hottimeSort) {
		/**holder 为要返回的新闻数据列表*/
		ArrayList<NewsItemInfo> holder = new ArrayList<NewsItemInfo>();
		Cursor c;
		if(hottimeSort){
			 // Sorts only by hot_time text, with no tie-breaker; SQLite treats NULL as the
			 // smallest value, so rows without a hot time come last.
			 c = mDatabase.query(TABEL_NAME, new String[] {
					TITLE, DIGEST, DATETIME, ISREAD, THUMBNAIL_PIC, ORIGIN_ID, HOT_TIME,COMMENTS_NUMBER
			}, "channel=?", new String[] {channel}, null, null, HOT_TIME + " desc");
		}else{
			 c = mDatabase.query(TABEL_NAME, new String[] {
					TITLE, DIGEST, DATETIME, ISREAD, THUMBNAIL_PIC, ORIGIN_ID, HOT_TIME,COMMENTS_NUMBER
			}, "channel=?", new String[] {channel}, null, null, "datetime desc," + _ID + " asc");
		}
		// The index positions 0 to 7 follow the projection order used by both queries above.
		while (c != null && c.moveToNext() && number > 0) {
			NewsItemInfo item = new NewsItemInfo();
			item.title = c.getString(0);
			item.digest = c.getString(1);
			item.datetime = c.getString(2);
			item.isRead = c.getInt(3);
			item.thumbnailPic = c.getString(4);
			item.originId = c.getLong(5);
			item.hotTime = c.getString(6);
			item.commentsNumber = c.getInt(7);
			holder.add(item);
			number--;
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		
		return holder;
	}
	
	public void insertItem(NewsItemInfo item, String city, String channel) {
		ContentValues cv = new ContentValues();
		// Digest is only set when present, so updating an existing row never blanks an earlier
		// digest.
		if(item.digest != null){
			cv.put(DIGEST, item.digest);
		}
		// The comment count is written on both the insert and the update path.
		cv.put(COMMENTS_NUMBER, item.commentsNumber);
		// The existence check builds the origin_id into the where text, so it needs no selection
		// arguments.
		Cursor c = mDatabase.query(TABEL_NAME, new String[] {ORIGIN_ID}, ORIGIN_ID + "=" + item.originId, new String[] {},
				null, null, null);
		if(c == null || c.getCount() == 0) {
			cv.put(ORIGIN_ID, item.originId);
			cv.put(DATETIME, item.datetime);
			cv.put(TITLE, item.title);
			cv.put(SOURCE, item.source);
			cv.put(CITY, city);
			cv.put(CHANNEL,channel);
			cv.put(HOT_TIME, item.hotTime);
			// Picture columns are only stored for items with an empty city.
			if(city.equals("")){
				cv.put(ORIGINAL_PIC, item.originPic);
				cv.put(BMIDDLE_PIC, item.bmiddlePic);
				cv.put(THUMBNAIL_PIC, item.thumbnailPic);
				cv.put(HOT_TIME, item.hotTime);
			}
			mDatabase.insert(TABEL_NAME, null, cv);
		}
			// c was counted before the insert above, so this block runs only when the row already
			// existed. Both branches can never run in one call.
			if(c != null && c.getCount() >0){
				//已经存在这个记录，更新数据，通过city,channel是否为空来判断这个ITEM项是从哪里来的
				if(city.equals("")){
					cv.put(ORIGINAL_PIC, item.originPic);
					cv.put(BMIDDLE_PIC, item.bmiddlePic);
					cv.put(THUMBNAIL_PIC, item.thumbnailPic);
					cv.put(CHANNEL,channel);
				}
				if(channel.equals("")){
					cv.put(CITY, city);
				}
				// Only a non-empty hot time replaces the stored one, so a source without it does
				// not erase an earlier value.
				if(item.hotTime != null && item.hotTime.length() > 0) {
					cv.put(HOT_TIME, item.hotTime);
				}
				mDatabase.update(TABEL_NAME, cv, ORIGIN_ID + "=" + item.originId, new String[] {});
			}
		
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}
	/**
	 * 插入新闻详细页面的新闻信息
	 */
	public void insertDetail(NewsItemInfo item){
		//看下数据库中能给出这条新闻的记录吗？若有则更新该条新闻，若无则插入为一条新纪录
		Cursor cursor = mDatabase.query(TABEL_NAME, null, ORIGIN_ID+"="+item.originId, new String[] {}, null, null, null);
		ContentValues cv = new ContentValues();
		// Unlike digest, these fields are put even when null, so an update writes NULL over
		// earlier values. City, channel, hot_time and the flag columns are left unchanged on
		// update; on insert they get NULL or their default of 0.
		cv.put(TITLE, item.title);
		cv.put(URL, item.url);
		cv.put(CONTENT, item.body);
		cv.put(DATETIME, item.datetime);
		cv.put(SITE_URL,item.siteUrl);
		cv.put(ORIGINAL_PIC, item.originPic);
		cv.put(BMIDDLE_PIC, item.bmiddlePic);
		cv.put(SOURCE, item.source);
		cv.put(THUMBNAIL_PIC,item.thumbnailPic);
		cv.put(COMMENTS_NUMBER, item.commentsNumber);
		cv.put(ORIGINAL_WEIBO_ID,item.originalWeiboId);
		if(item.digest != null){
			cv.put(DIGEST, item.digest);
		}
		if(cursor!= null && cursor.getCount()>0){
			mDatabase.update(TABEL_NAME, cv, ORIGIN_ID+"="+item.originId, new String[] {});
		}else{
			cv.put(ORIGIN_ID, item.originId);
			mDatabase.insert(TABEL_NAME, null, cv);
		}
		if (cursor != null) {
			cursor.close();
		}
		
	}
	/**
	 * Returns null when no row matches or when more than one row has the id; for example, two rows
	 * with the same origin_id give null. With a null projection, every column is present and read
	 * by name.
	 */
	public NewsItemInfo getNewsItemInfoById(long id) {
		String whereClause = ORIGIN_ID +" = "+id;
		String[] selectionArgs = new String[] {};
		Cursor c = mDatabase.query(TABEL_NAME, null, whereClause, selectionArgs, null, null, null);
		if (c != null ) {
			if(c.getCount() == 1) {
				NewsItemInfo item = new NewsItemInfo();
				c.moveToFirst();
				item.originId = c.getLong(c.getColumnIndex(ORIGIN_ID));
				item.title = c.getString(c.getColumnIndex(TITLE));
				item.body = c.getString(c.getColumnIndex(CONTENT));
				item.datetime = c.getString(c.getColumnIndex(DATETIME));
				item.hotTime = c.getString(c.getColumnIndex(HOT_TIME));
				item.url = c.getString(c.getColumnIndex(URL));
				item.siteUrl = c.getString(c.getColumnIndex(SITE_URL));
				item.source = c.getString(c.getColumnIndex(SOURCE));
				item.isFavorite = c.getInt(c.getColumnIndex(ISFAVORITE));
				item.isLocalFavorite=c.getInt(c.getColumnIndex(ISLOCALFAVORITE));
				item.isDug = c.getInt(c.getColumnIndex(ISDUG));
				item.isBuried = c.getInt(c.getColumnIndex(ISBURIED));
				item.originPic = c.getString(c.getColumnIndex(ORIGINAL_PIC));
				item.bmiddlePic = c.getString(c.getColumnIndex(BMIDDLE_PIC));
				item.thumbnailPic = c.getString(c.getColumnIndex(THUMBNAIL_PIC));
				item.isRead = c.getInt(c.getColumnIndex(ISREAD));
				// These checks skip a column that getColumnIndex cannot find (-1), leaving the
				// item's default value in place.
				if(-1 != c.getColumnIndex(COMMENTS_NUMBER)){
					item.commentsNumber=c.getInt(c.getColumnIndex(COMMENTS_NUMBER));
				}
				if(-1!=c.getColumnIndex(ORIGINAL_WEIBO_ID)){
					item.originalWeiboId = c.getLong(c.getColumnIndex(ORIGINAL_WEIBO_ID));
				}
				if(-1!=c.getColumnIndex(DIG)){
					item.dig = c.getInt(c.getColumnIndex(DIG));
				}
				if(-1!=c.getColumnIndex(BURY)){
					item.bury = c.getInt(c.getColumnIndex(BURY));
				}
				c.close();
				return item;
			} else {
				c.close();
			}
		}
		return null;
	}
	
	/**
	 * Updates every row with this origin_id; when none exists, nothing is written and no row is
	 * created.
	 */
	public void setDigAndBuryById(long id, int num_dig, int num_bury) {
		ContentValues cv = new ContentValues();
		cv.put(DIG, num_dig);
		cv.put(BURY,num_bury);
		mDatabase.update(TABEL_NAME, cv, ORIGIN_ID + "=" + id, new String[] {});
	}
	
	/**
	 * isLocal picks which of the two favorite columns is written; the other keeps its value.
	 */
	public void setFavoriteById(long id,int isFavorite,boolean isLocal){
		ContentValues cv = new ContentValues();
		if(!isLocal){
			cv.put(ISFAVORITE,isFavorite);
		}else{
			cv.put(ISLOCALFAVORITE,isFavorite);
		}
		mDatabase.update(TABEL_NAME, cv, ORIGIN_ID + "=" + id, new String[] {});
	}
	public void setReadById(long id,int isRead){
		ContentValues cv = new ContentValues();
		cv.put(ISREAD,isRead);
		mDatabase.update(TABEL_NAME, cv, ORIGIN_ID + "=" + id, new String[] {});
	}
	public void setDugById(long id,int isDug){
		ContentValues cv = new ContentValues();
		cv.put(ISDUG,isDug);
		mDatabase.update(TABEL_NAME, cv, ORIGIN_ID + "=" + id, new String[] {});
	}
	public void setBuriedById(long id,int isBuried){
		ContentValues cv = new ContentValues();
		cv.put(ISBURIED,isBuried);
		mDatabase.update(TABEL_NAME, cv, ORIGIN_ID + "=" + id, new String[] {});
	}
	public void setCommentNumberById(long id,int commentNumber){
		ContentValues cv = new ContentValues();
		cv.put(COMMENTS_NUMBER,commentNumber);
		mDatabase.update(TABEL_NAME, cv, ORIGIN_ID + "=" + id, new String[] {});
	}
	/**
	 * Reads the first matching row and returns 0 both when the flag is 0 and when no row has the
	 * id.
	 */
	public int getIsRead(long id) {
		int is_read=0;
		String whereClause = ORIGIN_ID + " = "+id;
		String[] selectionArgs = new String[] {};
		Cursor c = mDatabase.query(TABEL_NAME, new String[] {ISREAD}, whereClause, selectionArgs, null, null, null);
		if (c != null && !c.isClosed()) {
			if (c.moveToNext()) {
				is_read = c.getInt(0);
			}
			c.close();
		}
		return is_read;
	}

	/**
	 * Only rows whose chosen favorite column equals exactly 1 are returned, newest datetime first.
	 */
	public ArrayList<NewsItemInfo> getFavoriteItemList(boolean isLocal) {
		ArrayList<NewsItemInfo> matchList = new ArrayList<NewsItemInfo>();
		Cursor c;
		if(!isLocal){
			c = mDatabase.query(TABEL_NAME, new String[] {
				TITLE, DIGEST, DATETIME, ISREAD, ORIGIN_ID
			}, ISFAVORITE + "=? ", new String[] {
				"1"
			}, null, null, "datetime desc," + _ID + " asc");
		}else{
			c = mDatabase.query(TABEL_NAME, new String[] {
					TITLE, DIGEST, DATETIME, ISREAD, ORIGIN_ID
				}, ISLOCALFAVORITE + "=? ", new String[] {
					"1"
				}, null, null, "datetime desc," + _ID + " asc");
		}
		while (c != null && c.moveToNext()) {
			NewsItemInfo item = new NewsItemInfo();
			item.title = c.getString(0);
			item.digest = c.getString(1);
			item.datetime = c.getString(2);
			item.isRead = c.getInt(3);
			item.originId = c.getLong(4);
			matchList.add(item);
		}
		if (c != null && !c.isClosed()) {
			c.close();
		}
		return matchList;
	}
}
