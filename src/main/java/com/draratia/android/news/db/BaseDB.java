/*
 * Lazily created singleton that owns one SQLiteDatabase connection to the private "news.db" file,
 * plus the application Context used to open it. Managers call openDB, which reopens the file
 * whenever the connection is missing or closed. updateDB reads the stored schema version and, when
 * it is older, adds columns to the news and history tables, rebuilds the city table from
 * resources, then stores the new version. updateDB uses mDatabase and mContext directly, so openDB
 * must have run before it.
 */
package com.draratia.android.news.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.draratia.android.news.R;
import com.draratia.android.news.data.CityItem;

import java.util.ArrayList;

public class BaseDB {
	
	private SQLiteDatabase mDatabase;

	/**
	 * Holds the application context rather than the caller's, so the static singleton keeps no
	 * Activity alive.
	 */
	private Context mContext;

	private static BaseDB instance;

	private final String DB_NAME = "news.db";

	/**
	 * Both versions are 9. A stored version below 9 runs the upgrade block, exactly 9 returns
	 * early, and a version above 9 skips the block but is still set to 9. A brand-new file reports
	 * version 0 and so gets the full block.
	 */
	private static final int TMP_DB_VERSION = 9;

	private static final int DB_VERSION = 9;

	public static BaseDB getInstance() {
		if (null == instance) {
			instance = new BaseDB();
		}
		return instance;
	}

	/**
	 * mContext is taken from the first caller only; contexts passed in later calls are ignored.
	 */
	public SQLiteDatabase openDB(Context appContext) {
		if (mContext == null)
			mContext = appContext.getApplicationContext();

		// A connection closed by closeDB is reopened here, but managers constructed earlier still
		// hold the old object in their own field.
		if (null == mDatabase || !mDatabase.isOpen()) {
			mDatabase = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		}
		return mDatabase;
	}

	public void closeDB() {
		if (null != mDatabase && mDatabase.isOpen()) {
			mDatabase.close();
		}
	}

	public void updateDB() {
		int oldTmpDbVersion = mDatabase.getVersion();

		// When already current, the method returns without touching the version.
		if (oldTmpDbVersion == DB_VERSION)
			return;

		// Each column is added in its own try block, so a column that already exists makes only
		// that ALTER fail and the rest still run. Each new column is then set to a default on
		// every existing row.
		if (oldTmpDbVersion < TMP_DB_VERSION) {

			// One ContentValues is reused and cleared before each column, so each update writes
			// only the column just added.
			ContentValues cv = new ContentValues();

			// 为新闻表添加字段comments_number
			try {
				mDatabase
						.execSQL("ALTER TABLE news ADD comments_number INTEGER");
				cv.clear();
				cv.put("comments_number", 0);
				// A null where clause updates every row in the table.
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}

			// 新闻表添加字段dig
			try {
				mDatabase.execSQL("ALTER TABLE news ADD dig INTEGER");
				cv.clear();
				cv.put("dig", 0);
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}

			// 新闻表添加字段bury
			try {
				mDatabase.execSQL("ALTER TABLE news ADD bury INTEGER");
				cv.clear();
				cv.put("bury", 0);
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}

			// 新闻表添加字段original_weibo_id
			try {
				mDatabase
						.execSQL("ALTER TABLE news ADD original_weibo_id INTEGER");
				cv.clear();
				cv.put("original_weibo_id", 0);
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}

			// 新闻表添加字段hot_time
			try {
				mDatabase.execSQL("ALTER TABLE news ADD hot_time DATETIME");
				cv.clear();
				// Existing rows get an empty string for hot_time rather than NULL.
				cv.put("hot_time", "");
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}

			// 新闻表添加字段isdug
			try {
				mDatabase.execSQL("ALTER TABLE news ADD isdug INTEGER");
				cv.clear();
				cv.put("isdug", 0);
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}

			// 新闻表添加字段isburied
			try {
				mDatabase.execSQL("ALTER TABLE news ADD isburied INTEGER");
				cv.clear();
				cv.put("isburied", 0);
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}

			// 新闻表添加字段original_pic
			try {
				mDatabase.execSQL("ALTER TABLE news ADD original_pic VARCHAR");
				cv.clear();
				cv.put("original_pic", "");
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}

			// 新闻表添加字段bmiddle_pic
			try {
				mDatabase.execSQL("ALTER TABLE news ADD bmiddle_pic VARCHAR");
				cv.clear();
				cv.put("bmiddle_pic", "");
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}

			// 新闻表添加字段thumbnail_pic
			try {
				mDatabase.execSQL("ALTER TABLE news ADD thumbnail_pic VARCHAR");
				cv.clear();
				cv.put("thumbnail_pic", "");
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}

			// 新闻表添加字段site_url
			try {
				mDatabase.execSQL("ALTER TABLE news ADD site_url VARCHAR");
				cv.clear();
				cv.put("site_url", "");
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}
			
			// 新闻表添加字段islocalfavorite
			try {
				mDatabase.execSQL("ALTER TABLE news ADD islocalfavorite INTEGER");
				cv.clear();
				cv.put("islocalfavorite", 0);
				mDatabase.update("news", cv, null, null);
			} catch (Exception e) {
			}

			try {
				// The history table gets a flag column in the same way, defaulting to 0.
				mDatabase.execSQL("ALTER TABLE history ADD flag INTEGER");
				cv.clear();
				cv.put("flag", 0);
				mDatabase.update("history", cv, null, null);
			} catch (Exception e) {

			}

			try {
				// A failure to drop the city table is ignored. The table is then refilled from
				// resources for flags 0, 1 and 2.
				mDatabase.execSQL("DROP TABLE city");
			} catch (Exception e) {
			}
			setDefaultCityToDB(mContext, 0);
			setDefaultCityToDB(mContext, 1);
			setDefaultCityToDB(mContext, 2);
		}
		// Reached whenever the stored version differs from DB_VERSION, whether or not the block
		// above ran.
		mDatabase.setVersion(DB_VERSION);
	}

	/**
	 * cityFlag indexes both resource-id arrays (0 news, 1 diary, 2 guide); any other value returns
	 * with no change. Names and pinyin are paired by index, so a pinyin array shorter than its
	 * names array throws ArrayIndexOutOfBoundsException.
	 */
	public static void setDefaultCityToDB(final Context context, int cityFlag) {
		if (cityFlag < 0 || cityFlag > 2)
			return;

		int[] arrayResourceIds = new int[] { R.array.default_news_city,
				R.array.default_diary_city, R.array.default_guide_city };

		int[] arrayPinyinResourceIds = new int[] {
				R.array.default_news_city_pinyin,
				R.array.default_diary_city_pinyin,
				R.array.default_guide_city_pinyin };

		String[] defaultCities = context.getResources().getStringArray(
				arrayResourceIds[cityFlag]);
		String[] defaultCitiesPinyin = context.getResources().getStringArray(
				arrayPinyinResourceIds[cityFlag]);

		int defaultCitiesNum = defaultCities.length;
		ArrayList<CityItem> defaultCitiesList = new ArrayList<CityItem>();

		for (int i = 0; i < defaultCitiesNum; i++) {
			CityItem thisCityItem = new CityItem();
			thisCityItem.mName = defaultCities[i];
			thisCityItem.mPinyin = defaultCitiesPinyin[i];
			defaultCitiesList.add(thisCityItem);
		}
		// The built list goes to TableCity under the same flag.
		TableCity dbCity = new TableCity(context);
		dbCity.insertAllCityByFlag(defaultCitiesList, cityFlag);
	}

}
