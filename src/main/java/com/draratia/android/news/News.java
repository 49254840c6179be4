/*
 * Serves as the app's Android Application object and as a static store of constants, preference
 * accessors and small helpers. In onCreate it saves the application context in a static field,
 * then passes APPCONTEXT to UpdateHelper.init. APPCONTEXT is an AppContext whose methods call back
 * into the static members here. Most get/save pairs read and write a single key in the default
 * SharedPreferences and return a fixed default when the key is absent. Contact info and the usage
 * count use their own named preference files. Anything that reads the static context, such as
 * isCityContainsGuide and APPCONTEXT's methods, depends on onCreate having run first.
 */
package com.draratia.android.news;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.draratia.android.common.AppContext;
import com.draratia.android.more.update.UpdateHelper;
import com.draratia.android.news.db.TableCity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The platform creates the one instance of this class, and only onCreate uses it; every other
 * member is static and is reached through the class name.
 */
public class News extends Application {
    public static final String APP_NAME = "news";
    public static final String AUTHORITY = "com.draratia.android.news.provider.News";
    public static final String DATABASE_NAME = "news.db";
	/**
	 * Built once, when the class is initialised, from the external storage root at that moment;
	 * nothing in this class creates the folder.
	 */
	public final static String APP_SDCARD_FOLDER = Environment.getExternalStorageDirectory().toString() + "/99fang/news";
	public static final String JSON_DATA_KEY = "data";
	public static final String JSON_MESSAGE_KEY = "message";
	public static final String JSON_MESSAGE_SUCCESS = "success";
	public static final String JSON_MESSAGE_EXCEPTION = "exception";
	public static final String JSON_MESSAGE_UNKNOWN = "unknow";
	public static final String HANDLER_DATA_KEY = "data";
	public static final String PAGE_SIGN = "<99fang_page_sign>";


	public static final int HANDLER_ERROR = 1;
    public static final String JSON_WEIBO_ID_KEY = "weibo_id";
    public static final String JSON_TOP_COMMENTS_KEY = "top_comments";
    public static final String JSON_UID_KEY = "uid";
    public static final String JSON_DATE_TIME_KEY = "datetime";
    public static final String JSON_SOURCE_KEY = "source";
    public static final String JSON_ORIGINAL_PIC_KEY = "original_pic";
    public static final String JSON_TEXT_KEY = "text";
    public static final String JSON_ORI_URL_KEY = "ori_url";
    public static final String JSON_BMIDDLE_PIC_KEY = "bmiddle_pic";
    public static final String JSON_THUMBNAIL_PIC_KEY = "thumbnail_pic";
    public static final String JSON_ORIGINAL_WEIBO_ID_KEY = "original_weibo_id";
    public static final String JSON_COMMENTS_NUMBER_KEY = "comments_number";
    public static final String JSON_USER_NAME_KEY = "user_name";
    public static final String JSON_CREATED_AT_KEY = "created_at";
    public static final String JSON_USER_PROFILE_IMAGE_URL_KEY = "user_profile_image_url";
    public static final String JSON_USER_VERIFIED_KEY = "user_verified";
    public static final String JSON_DIGEST_KEY = "digest";
    public static final String JSON_NAME_KEY = "name";
    public static final String JSON_HOT_TIME_KEY = "hot_time";
    public static final String JSON_VERBOSE_NAME_KEY = "verbose_name";
    public static final String JSON_PINYIN_KEY = "pinyin";
    
    public static final String JSON_TITLE_KEY = "title";
    public static final String JSON_DATE_KEY = "date";
    public static final String JSON_TOTAL_PRICE_KEY = "total_price";
    public static final String JSON_ADDRESSES_KEY = "addresses";
    public static final String JSON_ADDRESS_KEY = "address";
    public static final String JSON_SITE_URL_KEY = "site_url";
    public static final String JSON_DIG_KEY = "digg";
    public static final String JSON_BURY_KEY = "bury";
    public static final String JSON_AUTHOR_KEY = "author";
    
    public static final String JSON_TAGS_KEY = "tags";

    public static final String JSON_ID_KEY = "id";
    public static final String JSON_QUESTION_TIME = "question_time";
    public static final String JSON_ANSWER_TIME = "answer_time";
    public static final String JSON_TYPE_KEY = "type";
    public static final String JSON_QUESTION = "question";
    public static final String JSON_ANSWER = "answer";

    public static final String JSON_BODY_KEY = "body";
    public static final String JSON_COMMUNITIES_KEY = "communities";
    public static final String JSON_FAVORITE_KEY = "favorite";
    public static final String JSON_ICON_KEY = "icon";
    public static final String JSON_INTRO_KEY = "intro";
    public static final String JSON_LAST_VERSION_KEY = "last_version";
    public static final String JSON_MARKET_KEY = "market";
    public static final String JSON_PACKAGE_KEY = "package";
    public static final String JSON_START_KEY = "star";
    public static final String JSON_TARGET_ID_KEY = "target_id";
    public static final String JSON_TOTAL_NUMBER = "total_number";
    public static final String JSON_URL_KEY = "url";


    public static final int MORE_PAGE_COUNT = 20;

	/**
	 * Like sNeedRefreshRecentForLocal and sNeedRefreshRecentForGuide, this is a plain static field
	 * shared by the whole process. It is neither volatile nor persisted, so it reverts to false
	 * whenever the process restarts.
	 */
	public static boolean isCommentCommit = false;
	public static boolean afterguidecity = false;

	public static final String BUNDLE_ID = "id";
	public static final String BUNDLE_FLAG = "flag";
	public static final String BUNDLE_WEBURL = "weburl";
	public static final String BUNDLE_OBJECT = "object";
	public static final String BUNDLE_DIGEST = "digest";

	public static final String BUNDLE_WEIBO_ID = "weibo_id";
	public static final String BUNDLE_WEIBO_CONTENT = "weibo_content";
	public static final String BUNDLE_IMAGE_URL = "image_url";
	
	public static final String ID_LIST = "id_list";
	
	
	/**
	 * The two states are encoded as 1 for unread and 0 for read, so a stored value of 0 means the
	 * item has already been seen.
	 */
	public static final int UNREAD_ITEM = 1;
	public static final int READED_ITEM = 0;

 	public static final String USEDTIME = "usedtime";

 	public static final String NEWS_USEDTIME = "News_usedTime";

    /**
     * Holds a duration in milliseconds.
     */
    public static final int TIMEOUT = 30 * 1000; // 30秒

    /**
     * Stays null until onCreate runs. getAppContext, isCityContainsGuide and every APPCONTEXT
     * method read this field when they are called, not when the class loads.
     */
    private static Context context = null;

    public static boolean sNeedRefreshRecentForLocal = false;
    public static boolean sNeedRefreshRecentForGuide = false;

    /**
     * These values repeat across pairs: NEWS_SEARCH and NEWS_GUIDE are both 0, while DIARY_SEARCH
     * and NEWS_DISCOUNT are both 1. Compare a value only against constants from the pair it was
     * chosen from.
     */
    public static final int DIARY_SEARCH = 1;
	public static final int NEWS_SEARCH = 0;
	public static final int NEWS_GUIDE = 0;
	public static final int NEWS_DISCOUNT = 1;
	/**
	 * EMPTY_CHANNEL is the fallback that getCurrentChannel returns. A caller cannot tell "nothing
	 * saved" apart from a saved value equal to EMPTY_CHANNEL.
	 */
	public static final String EMPTY_CITY = "";
	public static final String EMPTY_CHANNEL = "";
	public static final String CHANNEL_GUIDE = "导购";
	public static final String CHANNEL_DISCOUNT = "打折";

	/**
	 * Returns the string last passed to saveCurrentChannel, or EMPTY_CHANNEL if no value has been
	 * stored yet.
	 */
	public static String getCurrentChannel(Context mContext) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String channel = sp.getString(SHAREDPREFERENCES_KEY_CURRENT_CHANNEL,
				EMPTY_CHANNEL);
		return channel;
	}

	public static void saveCurrentChannel(Context mContext, String channel) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// commit() writes to disk on the calling thread and returns a success flag, which is
		// discarded here. Every save method in this class follows this pattern, so calling them
		// from the UI thread blocks until the write finishes.
		sp.edit().putString(SHAREDPREFERENCES_KEY_CURRENT_CHANNEL, channel)
				.commit();
	}
    

    /**
     * Defaults to false, so no feedback is requested until saveNeedFeedback(ctx, true) has been
     * called. getNeedUpdate follows the same rule.
     */
    public static boolean getNeedFeedback(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getBoolean(SHAREDPREFERENCES_KEY_NEED_FEEDBACK, false);
    }
    public static void saveNeedFeedback(Context mContext, boolean needForceFeedback) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        sp.edit().putBoolean(SHAREDPREFERENCES_KEY_NEED_FEEDBACK, needForceFeedback).commit();
    }
    
    public static boolean getNeedUpdate(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getBoolean(SHAREDPREFERENCES_KEY_NEED_UPDATE, false);
    }
    public static void saveNeedUpdate(Context mContext, boolean flag) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        sp.edit().putBoolean(SHAREDPREFERENCES_KEY_NEED_UPDATE, flag).commit();
    }
    
    /**
     * Returns an empty string when nothing has been saved, so callers never receive null unless
     * null itself was stored.
     */
    public static String getWeiboContent(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getString(SHAREDPREFERENCES_KEY_WEIBO_CONTENT, "");
    }
    public static void saveWeiboContent(Context mContext, String content) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        sp.edit().putString(SHAREDPREFERENCES_KEY_WEIBO_CONTENT, content).commit();
    }
    
    
    /**
     * The fallback is read from the default_city string resource on every call. Until a city is
     * saved, the result can therefore change with the device's resource configuration.
     */
    public static String getCurrentCity(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(SHAREDPREFERENCES_KEY_CURRENT_CITY, context.getString(R.string.default_city));
    }

    public static void saveCurrentCity(Context context, String newCityName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(SHAREDPREFERENCES_KEY_CURRENT_CITY, newCityName).commit();
    }

    /**
     * Uses a key separate from getCurrentCity, so the guide city and the current city can differ.
     * Both fall back to the same default_city resource.
     */
    public static String getGuideCity(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(SHAREDPREFERENCES_KEY_GUIDE_CITY, context.getString(R.string.default_city));
    }

    public static void saveGuideCity(Context context, String newCityName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(SHAREDPREFERENCES_KEY_GUIDE_CITY, newCityName).commit();
    }
    
    /**
     * Returns 0 until saveShortcutSign has stored a value. The stored int is returned unchanged.
     */
    public static int getShortcutSign(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(SHAREDPREFERENCES_KEY_CREATE_SHORTCUT_SIGN, 0);
    }

    public static void saveShortcutSign(Context context, int id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(SHAREDPREFERENCES_KEY_CREATE_SHORTCUT_SIGN, id).commit();
    }
    /**
     * Both "init" flags start as false on a fresh install and become true only after their save
     * method is called with true. The boolean parameter is named id in the save methods.
     */
    public static boolean getInitCity(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SHAREDPREFERENCES_KEY_HAS_INIT_CITY, false);
    }

    public static void saveInitCity(Context context, boolean id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(SHAREDPREFERENCES_KEY_HAS_INIT_CITY, id).commit();
    }
    public static boolean getInitGuideCity(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SHAREDPREFERENCES_KEY_HAS_INIT_GUIDE_CITY, false);
    }

    public static void saveInitGuideCity(Context context, boolean id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(SHAREDPREFERENCES_KEY_HAS_INIT_GUIDE_CITY, id).commit();
    }
    
    /**
     * Defaults to true, unlike most flags here. On a fresh install, getBackupLoadDetail therefore
     * depends only on whether the active network is wifi.
     */
    public static boolean getOfflineLoad(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SHAREDPREFERENCES_KEY_OFFLINE_LOAD, true);
    }

    public static  void saveOfflineLoad(Context context, boolean load) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(SHAREDPREFERENCES_KEY_OFFLINE_LOAD, load).commit();
    }
    
    /**
     * Returns the long last passed to saveLastCheckCityName, or 0 if none. getLastCheckUpdate and
     * getLastCheckMoreapp work the same way with their own keys.
     */
    public static long getLastCheckCityName(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(SHAREDPREFERENCES_KEY_LAST_CHECK_CITY_NAME, 0);
    }

    public static void saveLastCheckCityName(Context context, long time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(SHAREDPREFERENCES_KEY_LAST_CHECK_CITY_NAME, time).commit();
    }
    
    public static long getLastCheckUpdate(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(SHAREDPREFERENCES_KEY_LAST_CHECK_UPDATE, 0);
    }

    public static void saveLastCheckUpdate(Context context, long time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(SHAREDPREFERENCES_KEY_LAST_CHECK_UPDATE, time).commit();
    }
    
    /**
     * The id getters (news, weibo, item, comment) each return 0 when nothing has been saved.
     * Callers cannot tell an unsaved id from a saved 0.
     */
    public static long getCurrentNewsId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(SHAREDPREFERENCES_KEY_NEWS_ID, 0);
    }

    public static void saveCurrentNewsId(Context context, long id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(SHAREDPREFERENCES_KEY_NEWS_ID, id).commit();
    }
    
    /**
     * Reads the key "feedback_number", which is a different string from
     * ORIGIN_SHAREDPREFERENCES_KEY_LAST_FEEDBACK_NUM. The two never address the same entry.
     */
    public static int getFeedbackNumber(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(SHAREDPREFERENCES_KEY_LAST_FEEDBACK_NUM, 0);
    }

    public static void saveFeedbackNumber(Context context, int feedbacknumber) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(SHAREDPREFERENCES_KEY_LAST_FEEDBACK_NUM, feedbacknumber).commit();
    }
    
    public static boolean getAutoLoad(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SHAREDPREFERENCES_KEY_AUTO_LOAD, false);
    }

    public static  void saveAutoLoad(Context context, boolean load) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(SHAREDPREFERENCES_KEY_AUTO_LOAD, load).commit();
    }
    
    /**
     * Defaults to false, whereas getAutoLoadPic below defaults to true. Absent keys therefore
     * resolve differently for these two settings.
     */
    public static boolean getRemoveCache(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SHAREDPREFERENCES_KEY_REMOVE_CACHE, false);
    }
    
    public static boolean getAutoLoadPic(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SHAREDPREFERENCES_KEY_AUTO_LOAD_PIC, true);
    }
    
    /**
     * Returns 0 when no value has been saved.
     */
    public static int getSplashTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(SHAREDPREFERENCES_KEY_SPLASH_TIME, 0);
    }

    public static void saveSplashTime(Context context, int time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(SHAREDPREFERENCES_KEY_SPLASH_TIME, time).commit();
    }
    public static long getLastCheckMoreapp(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(SHAREDPREFERENCES_KEY_LAST_CHECK_MOREAPP, 0);
    }

    public static void saveLastCheckMoreapp(Context context, long time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(SHAREDPREFERENCES_KEY_LAST_CHECK_MOREAPP, time).commit();
    }

    /**
     * Stored as a String, so callers must parse it. The fallback is the text "1", not the int 1.
     */
    public static String getFontSize(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(SHAREDPREFERENCES_KEY_FONT_SIZE, "1");
    }

    /**
     * Converts the int to text before storing, for example size 2 is stored as "2". This keeps the
     * entry a String, which getFontSize reads with getString; storing an int under this key would
     * make getString throw ClassCastException.
     */
    public static void saveFontSize(Context context, int size) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(SHAREDPREFERENCES_KEY_FONT_SIZE, "" + size).commit();
    }

    public static long getWeiboId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(SHAREDPREFERENCES_KEY_WEIBO_ID, 0);
    }

    public static void saveWeiboId(Context context, long id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(SHAREDPREFERENCES_KEY_WEIBO_ID, id).commit();
    }

    public static long getItemId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(SHAREDPREFERENCES_KEY_ITEM_ID, 0);
    }

    public static void saveItemId(Context context, long id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(SHAREDPREFERENCES_KEY_ITEM_ID, id).commit();
    }

    public static long getCommentId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(SHAREDPREFERENCES_KEY_COMMENT_ID, 0);
    }

    public static void saveCommentId(Context context, long id) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(SHAREDPREFERENCES_KEY_COMMENT_ID, id).commit();
    }
    
    
	public static final String SHAREDPREFERENCES_KEY_CURRENT_CHANNEL = "current_channel";



    /**
     * The ORIGIN_ names refer to other preference files and keys. No method in this class reads or
     * writes them.
     */
    public static final String ORIGIN_SHAREDPREFERENCES_FILENAME_SP_CITY_NAME = "sp_city_name";
    // city_list
    public static final String ORIGIN_SHAREDPREFERENCES_KEY_CITY_LIST = "city_list";
    public static final String ORIGIN_SHAREDPREFERENCES_KEY_NEWS_SET_CITY = "news_set_city";
    public static final String ORIGIN_SHAREDPREFERENCES_KEY_LAST_FEEDBACK_NUM = "feedbacknum";
    
    public static final String ORIGIN_SHAREDPREFERENCES_FILENAME_NEWS_FEEDBACK_SHARE = "news_feed_back_share";
    public static final String ORIGIN_SHAREDPREFERENCES_KEY_NEWS_FEEDBACK_VALUE = "news_feed_back_value";
    public static final String ORIGIN_SHAREDPREFERENCES_KEY_NEWS_INIT_CITY = "init_city";

    public static final String ORIGIN_SHAREDPREFERENCES_FILENAME_NEWS_SETTING = "news_setting";
    public static final String ORIGIN_SHAREDPREFERENCES_KEY_FONT_SIZE = "news_set_font_size";
    public static final String ORIGIN_SHAREDPREFERENCES_KEY_AUTO_LOAD = "news_set_auto_load";
    public static final String ORIGIN_SHAREDPREFERENCES_KEY_LAST_CHECK_UPDATE = "last_check_update";
    public static final String ORIGIN_SHAREDPREFERENCES_KEY_LAST_CHECK_CITY_NAME = "last_check_city_name";
    public static final String ORIGIN_SHAREDPREFERENCES_KEY_NEWS_BACKUP_DETAIL_LOAD = "news_backup_detail_load";
    public static final String ORIGIN_SHAREDPREFERENCES_FILENAME_DIARY_SETTING = "diary_setting";


    
    public static final String SHAREDPREFERENCES_KEY_OFFLINE_LOAD = "offline_load";
    public static final String SHAREDPREFERENCES_KEY_AUTO_LOAD = "auto_load";  
    
	public static final String SHAREDPREFERENCES_KEY_WEIBO_ID = "weibo_id";
	public static final String SHAREDPREFERENCES_KEY_ITEM_ID = "item_id";
	public static final String SHAREDPREFERENCES_KEY_COMMENT_ID = "comment_id";
	
	/**
	 * This string is the same as ORIGIN_SHAREDPREFERENCES_KEY_LAST_CHECK_UPDATE, and the
	 * last_check_city_name key below matches its ORIGIN_ counterpart too. They address the same
	 * entry only when read from the same preference file.
	 */
	public static final String SHAREDPREFERENCES_KEY_LAST_CHECK_UPDATE = "last_check_update";
    public static final String SHAREDPREFERENCES_KEY_LAST_CHECK_MOREAPP = "last_check_moreapp";
    
	public static final String SHAREDPREFERENCES_KEY_AUTO_LOAD_PIC = "auto_load_pic";
	public static final String SHAREDPREFERENCES_KEY_REMOVE_CACHE = "remove_cache";
	public static final String SHAREDPREFERENCES_KEY_SPLASH_TIME = "splash_time";
	
	public static final String SHAREDPREFERENCES_KEY_FONT_SIZE = "font_size"; 
	public static final String SHAREDPREFERENCES_KEY_WEIBO_CONTENT = "weibo_content";
	public static final String SHAREDPREFERENCES_KEY_GUIDE_CITY = "guide_city";
	
	public static final String SHAREDPREFERENCES_KEY_CREATE_SHORTCUT_SIGN = "create_shortcut_sign";
	public static final String SHAREDPREFERENCES_KEY_HAS_INIT_CITY = "has_init_city";
	public static final String SHAREDPREFERENCES_KEY_HAS_INIT_GUIDE_CITY = "has_init_guide_city";
	public static final String SHAREDPREFERENCES_KEY_NEWS_ID = "news_id";
	
	public static final String SHAREDPREFERENCES_KEY_LAST_CHECK_CITY_NAME = "last_check_city_name";
	public static final String SHAREDPREFERENCES_KEY_LAST_FEEDBACK_NUM = "feedback_number";
    public static final String SHAREDPREFERENCES_KEY_CURRENT_CITY = "current_city";
    public static final String SHAREDPREFERENCES_KEY_NEED_FEEDBACK = "need_feedback";
    public static final String SHAREDPREFERENCES_KEY_NEED_UPDATE = "need_update";
    public static final String SHAREDPREFERENCES_KEY_LOGON_STATUS = "logon_status";

    /**
     * Names a preference file of its own, separate from the default SharedPreferences. The
     * contact-info flag and its content are held there.
     */
    public static final String SP_CONTACTINFO = "sp_contactinfo";
    public static final String KEY_HAS_CONTACTINFO = "has_contactinfo";
    public static final String KEY_CONTACTINFO = "contactinfo";
    
    /**
     * Values stored under DETAIL_LAUNCHER_KEY, one for each place a detail view can be opened
     * from.
     */
    public static final String DETAIL_LAUNCHER_KEY = "detail_launcher_key";
    public static final String DETAIL_LAUNCHER_LOCAL = "local";
    public static final String DETAIL_LAUNCHER_DIARY = "diary";
    public static final String DETAIL_LAUNCHER_RECENT = "recent";
    public static final String DETAIL_LAUNCHER_HOUSE = "house";
    public static final String DETAIL_LAUNCHER_FAVOURITE_LOCAL = "favourite_local";
    public static final String DETAIL_LAUNCHER_FAVOURITE_RECENT = "favourite_recent";
    public static final String DETAIL_LAUNCHER_FAVOURITE_DIARY = "favourite_diary";
    public static final String DETAIL_LAUNCHER_SEARCHRE_LOCAL = "search_local";
    public static final String DETAIL_LAUNCHER_SEARCHRE_RECENT = "search_recent";
    public static final String DETAIL_LAUNCHER_SEARCHRE_DIARY = "search_diary";
    public static final String DETAIL_LAUNCHER_FAVOURITE_HOUSE_GUIDE = "favourite_house_guide";
    public static final String DETAIL_LAUNCHER_FAVOURITE_HOUSE_DISCOUNT = "favourite_house_discount";
    
    /**
     * getLogouStatus returns FLAG_WEIBO_HAS_LONGOUT (2) when nothing is stored. saveLogouStatus
     * stores whatever int it is given.
     */
    public static final int FLAG_WEIBO_HAS_LONGIN = 1;
    public static final int FLAG_WEIBO_HAS_LONGOUT = 2;
    
	public static final String DETAIL_HANDLER_MORE_ID_KEY = "more_id_key";
	
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before UpdateHelper.init runs, so any call that init makes back into APPCONTEXT
        // sees a non-null context. With the two lines swapped, getContext would return null during
        // init.
        context = getApplicationContext();
        // APPCONTEXT is built when the class is initialised, which is before this call. Its
        // methods look up the context lazily, so they work from here on.
        UpdateHelper.init(APPCONTEXT);
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Relies on the static context, so calling it before onCreate passes null to TableCity. The
     * match uses ArrayList.contains, which means exact equals: the name must match in full and
     * with the same case.
     */
    public static boolean isCityContainsGuide(String cityName) {
        ArrayList<String> citys = new ArrayList<String>();
        
        // Opens a new TableCity and loads every city stored with flag 2 on each call. The returned
        // list is searched only once.
        citys = new TableCity(context).getAllCityByFlag(2);

        if (citys.contains(cityName)) {
            return true;
        }
        return false;
    }


    /**
     * 得到版本名
     * @return string 版本名，取不到时为"-1"
     */
    public static String getVersionName(Context context) {
        // The catch-all handler covers both a missing package and a null context. In either case
        // the method returns "-1" instead of throwing.
        String ver = "-1";
        try {
            ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return ver;
    }
    
    /**
	 * 截取字符串
	 * 
	 * @param oriDiString
	 *            待截取的字符串
	 * @param number
	 *            截取的字数
	 * @return 截取后加上"..."的字符串，原串为null时返回空串
	 */
	public static String interString(String oriDiString, int number) {
		// Keeps the first min(number, length) characters and always appends "...". For example,
		// ("abcdef", 3) gives "abc..." and ("ab", 5) gives "ab...".
		StringBuilder sbBuilder = new StringBuilder();

		if (oriDiString == null) {
			return "";
		} else {
			// number must not be negative, otherwise substring throws
			// StringIndexOutOfBoundsException. A number of 0 yields just "...".
			sbBuilder.append(oriDiString.substring(0,
					number > oriDiString.length() ? oriDiString.length()
							: number));
			sbBuilder.append("...");
			return sbBuilder.toString();
		}

	}
	
	/**
	 * Each method delegates to a static member of News and resolves the context at call time
	 * rather than capturing it. Before onCreate, getContext returns null.
	 */
	public static AppContext APPCONTEXT = new AppContext() {

		@Override
		public void log(String tag, String msg) {
		    News.MyLog(tag, msg);
		}

		@Override
		public String getVersion() {
		    // If the context is still null, getVersionName catches the resulting exception, so
		    // this returns "-1".
		    return News.getVersionName(News.getAppContext());
		}

		@Override
		public Context getContext() {
			return News.getAppContext();
		}

		@Override
		public String getStringAppName() {
			// Returns the localised app_name resource, whereas getAppName returns the fixed
			// constant APP_NAME. The two can differ.
			return News.getAppContext().getString(R.string.app_name);
		}

	    @Override
        public String getAppName() {
            return APP_NAME;
        }
	};
	
	/**
     * 获取登录状态
     */
    public static int getLogouStatus(Context mContext) {
        // With nothing stored, the user counts as logged out.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sp.getInt(SHAREDPREFERENCES_KEY_LOGON_STATUS, FLAG_WEIBO_HAS_LONGOUT);
    }

    /**
     * 保存登录状态
     */
    public static void saveLogouStatus(Context mContext, int status) {
        // The value is not checked against FLAG_WEIBO_HAS_LONGIN or FLAG_WEIBO_HAS_LONGOUT; any
        // int is stored as is.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        sp.edit().putInt(SHAREDPREFERENCES_KEY_LOGON_STATUS, status).commit(); 
    }

	 /**
     * 开启离线下载且当前网络为WiFi时返回true
     */
    public static boolean getBackupLoadDetail(Context mContext) {
        // The offline-load setting defaults to true. If it is false, the method returns false
        // without querying connectivity at all.
        boolean backupdateload = getOfflineLoad(mContext); 
        if (backupdateload) {
            ConnectivityManager cm = null;
            // getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission.
            cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);        
            NetworkInfo netinfo = null;
            netinfo = cm.getActiveNetworkInfo();
            // With no active network, netinfo is null, and the method falls through to return
            // false.
            if (netinfo != null && netinfo.isAvailable()) {              
                if (ConnectivityManager.TYPE_WIFI == cm.getActiveNetworkInfo().getType()) {
                    return true;
                }
            }           
        }
        return false;  
    }
    
    /**
     * Returns true when dateString, read as yyyy-MM-dd HH:mm:ss in the default time zone, is at or
     * after local midnight of the current day. Any later time therefore also counts.
     */
    public static boolean isToday(String dateString) {
        boolean isToday = false;
        if (dateString != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date;
            try {
                // A null string or one that cannot be parsed returns false. SimpleDateFormat is
                // lenient by default, so out-of-range fields roll over rather than failing.
                date = formatter.parse(dateString);
            } catch (ParseException e) {
                return isToday;
            }
            long timemillis = date.getTime();
            Date curDate = new Date(System.currentTimeMillis());
            SimpleDateFormat todayformat = new SimpleDateFormat("yyyyMMdd");
            String todayStr = todayformat.format(curDate);
            // Today's midnight is built as text: the current date is formatted as yyyyMMdd, then
            // "000000" is appended and the result is parsed back with yyyyMMddHHmmss.
            String beginTime = todayStr + "000000";
            SimpleDateFormat formatter_today = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                long todaystartTime = formatter_today.parse(beginTime).getTime();
                // The comparison is inclusive, so a timestamp exactly at midnight counts as today.
                isToday = (todaystartTime <= timemillis);
            } catch (ParseException e) {

            }           
        }
        return isToday;
    }
    
    public static boolean getHasContactInfo(Context context) {
        // The flag and the content sit under separate keys in the same file. Setting one leaves
        // the other unchanged.
        SharedPreferences prefernce = context.getSharedPreferences(SP_CONTACTINFO, Context.MODE_PRIVATE);
        return prefernce.getBoolean(KEY_HAS_CONTACTINFO, false);
    }

    public static void setHasContactInfo(Context context, boolean statusFlag) {
        SharedPreferences prefernce = context.getSharedPreferences(SP_CONTACTINFO, Context.MODE_PRIVATE);
        prefernce.edit().putBoolean(KEY_HAS_CONTACTINFO, statusFlag).commit();
    }

    public static String getContactInfo(Context context) {
        SharedPreferences prefernce = context.getSharedPreferences(SP_CONTACTINFO, Context.MODE_PRIVATE);
        // Returns null, not an empty string, when no contact info has been saved.
        return prefernce.getString(KEY_CONTACTINFO, null);
    }

    public static void setContactInfo(Context context, String content) {
        SharedPreferences prefernce = context.getSharedPreferences(SP_CONTACTINFO, Context.MODE_PRIVATE);
        prefernce.edit().putString(KEY_CONTACTINFO, content).commit();
    }
    
    public static void MyLog(String tag, String content) {
    }
    
    /**
     * 获取使用次数
     */
    public static int getUsedTimes(Context mContext) {
        // Kept in the NEWS_USEDTIME file and returns 0 on first use. The value only grows if
        // callers read it, add to it and save it back with saveUsedTimes.
        SharedPreferences sp = mContext.getSharedPreferences(NEWS_USEDTIME, Context.MODE_PRIVATE);
        return sp.getInt(USEDTIME, 0);
    }

    /**
     * Overwrites the stored count with the given value; it does not add to the existing count.
     */
    public static void saveUsedTimes(Context mContext, int usedTimes) {
        SharedPreferences sp = mContext.getSharedPreferences(NEWS_USEDTIME, Context.MODE_PRIVATE);
        sp.edit().putInt(USEDTIME, usedTimes).commit(); 
    } 
}
