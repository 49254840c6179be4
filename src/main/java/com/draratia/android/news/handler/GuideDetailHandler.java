/*
 * Parses a single news article reply on a worker thread into a NewsItem and reports it, with the
 * refresh flag from the message, to the listener on the UI thread. It carries over the read and
 * favorite state already stored in the news database for the same id, and it records the article's
 * page count, which getTotalPage returns. DiaryDetailHandler also uses its JSON key constants.
 * Results are posted through the context cast to GuideDetailActivity, so the handler only works
 * with that activity.
 */
package com.draratia.android.news.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.activity.GuideDetailActivity;
import com.draratia.android.news.data.NewsItem;
import com.draratia.android.news.db.NewsDBManager;
import com.draratia.android.news.network.ThreadHandler;

import org.json.JSONObject;

public class GuideDetailHandler extends ThreadHandler {
	public static final String JSON_DATA_KEY = "data";
	public static final String JSON_ID_KEY = "id";
	public static final String JSON_TITLE_KEY = "title";
	public static final String JSON_SITE_URL_KEY = "site_url";
	public static final String JSON_BODY_KEY = "body";
	public static final String JSON_ORI_URL_KEY = "ori_url";
	public static final String JSON_DATETIME_KEY="datetime";
	public static final String JSON_COMMUNITY_ID_KEY = "community_id";
	public static final String JSON_COMMUNITY_NAME_KEY="community_name";
	public static final String JSON_SOURCE_KEY="source";
	public static final String JSON_TOTAL_PAGE_KEY="total_page";
	public static final String JSON_COMMENTS_NUMBER_KEY = "comments_number";

	private Context mContext;
	private GuideDetailListener mlistener;
	/**
	 * Written only in the success callback on the UI thread. It is 0 until a reply with
	 * "total_page" succeeds.
	 */
	private int mTotalPage;

	public GuideDetailHandler(Context context, GuideDetailListener listener) {
		super();
		this.mContext = context;
		this.mlistener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		 super.handleMessage(msg);
		 if (msg.what == ThreadConstants.WHAT_OTHER_ERROR) {
			 // "is_refresh" reads as false when the bundle lacks it.
			 mlistener.postNewsDetail(false, msg.getData().getBoolean("is_refresh"), null);
		 } else {
			 Bundle bundle = msg.getData();
			 final String content = bundle.getString("handler_data");
			 final boolean isRefresh = bundle.getBoolean("is_refresh");
			new Thread() {
				public void run() {
					// Built from mContext itself, unlike GuideListHandler, which uses the
					// application context.
					NewsDBManager db = new NewsDBManager(mContext);
					try {
						JSONObject jsonObj = new JSONObject(content);
						// Kept at its last value when the key is missing. It is set on the UI
						// thread just before the callback, so getTotalPage gives this article's
						// count even when several loads run at once.
						final int totalPage = jsonObj.isNull(JSON_TOTAL_PAGE_KEY) ? mTotalPage
								: jsonObj.getInt(JSON_TOTAL_PAGE_KEY);
						// A missing "data" object throws, so the reply is reported as a failure.
						JSONObject jsonItem = jsonObj.getJSONObject(JSON_DATA_KEY);
						final NewsItem item = new NewsItem();
						// Every article field is optional; a missing or null key leaves the
						// NewsItem default.
						if (!jsonItem.isNull(JSON_ID_KEY)) {
							item.id = jsonItem.getLong(JSON_ID_KEY);
						}
						if (!jsonItem.isNull(JSON_TITLE_KEY)) {
							item.title = jsonItem.getString(JSON_TITLE_KEY);
						}
						if(!jsonItem.isNull(JSON_DATETIME_KEY)){
							item.datetime=jsonItem.getString(JSON_DATETIME_KEY);
						}
						if(!jsonItem.isNull(JSON_SOURCE_KEY)){
							item.source=jsonItem.getString(JSON_SOURCE_KEY);
						}
						if(!jsonItem.isNull(JSON_ORI_URL_KEY)){
							item.oriUrl=jsonItem.getString(JSON_ORI_URL_KEY);
						}
						if (!jsonItem.isNull(JSON_COMMENTS_NUMBER_KEY)) {
							item.commentsNumber=jsonItem.getInt(JSON_COMMENTS_NUMBER_KEY);
						}
						if(!jsonItem.isNull(JSON_SITE_URL_KEY)){
							item.siteUrl=jsonItem.getString(JSON_SITE_URL_KEY);
						}
						if(!jsonItem.isNull(JSON_BODY_KEY)){
							item.body=jsonItem.getString(JSON_BODY_KEY);
						}
						if(!jsonItem.isNull(JSON_COMMUNITY_NAME_KEY)){
							item.community_name = jsonItem.getString(JSON_COMMUNITY_NAME_KEY);
						}
						if(!jsonItem.isNull(JSON_COMMUNITY_ID_KEY)){
							item.community_id = jsonItem.getString(JSON_COMMUNITY_ID_KEY);
						}
						// The lookup uses the parsed id, or the NewsItem default if "id" was
						// absent. Copying isRead and isFavorite keeps the local flags, which the
						// reply does not carry; nothing is written back to the database here.
						NewsItem tmp = db.getNewsItemById(item.id);
						if(tmp!=null){
							item.isRead=tmp.isRead;
							item.isFavorite=tmp.isFavorite;
						}
						((GuideDetailActivity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTotalPage = totalPage;
								mlistener.postNewsDetail(true, isRefresh, item);
							}
						});
					} catch (Exception e) {
						((GuideDetailActivity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A failure leaves mTotalPage as it was.
								mlistener.postNewsDetail(false, isRefresh, null);
							}
						});
					}
				};
			}.start();
		} 
	}
	
	/**
	 * Gives the count from the latest successful load, or 0 before any; read it on the UI thread,
	 * where it is set.
	 */
	public int getTotalPage(){
		return this.mTotalPage;
	}

	public interface GuideDetailListener {
		/**
		 * item is null whenever success is false.
		 */
		public void postNewsDetail(boolean success, boolean isRefresh, NewsItem item);
	}

}
