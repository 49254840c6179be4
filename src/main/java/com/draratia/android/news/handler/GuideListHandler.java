/*
 * Parses one page of a news-list reply on a worker thread, saves each item to the news database
 * under the message's city and channel name, and appends the page to a list held for the UI. A
 * refresh message clears that list first. The listener only hears about success, the channel, the
 * refresh flag and whether the end was reached, and then reads the items through getList. The
 * context has to be an Activity, since results are posted with runOnUiThread.
 */
package com.draratia.android.news.handler;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.News;
import com.draratia.android.news.data.NewsItem;
import com.draratia.android.news.db.NewsDBManager;
import com.draratia.android.news.network.ThreadHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuideListHandler extends ThreadHandler {
	public static final String JSON_DATA_KEY = "data";
	public static final String JSON_ID_KEY = "id";
	public static final String JSON_TITLE_KEY = "title";
	public static final String JSON_DATETIME_KEY = "datetime";
	public static final String JSON_SOURCE_KEY = "source";
	public static final String JSON_DIGEST_KEY = "digest";
	
	private Context mContext;
	/**
	 * Cleared on the UI thread in handleMessage and appended in the success callback; getList
	 * hands out this live list.
	 */
	private List<NewsItem> mList = new ArrayList<NewsItem>();
	private GuideListListener mListener;
	/**
	 * Written on the worker and read in the callbacks. On the error-code path it still holds the
	 * previous reply's value.
	 */
	private boolean mIsEnd;

	public GuideListHandler(Context mContext, GuideListListener mListener) {
		super();
		this.mContext = mContext;
		this.mListener = mListener;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		Bundle bundle = msg.getData();
		final int channel = bundle.getInt("channel");
		final String channelName = bundle.getString("channel_name");
		final String content = bundle.getString("handler_data");
		final boolean isRefresh = bundle.getBoolean("refresh");
		final String city = bundle.getString("city");
		// The clear happens before the error check, so a failed refresh also leaves the list
		// empty.
		if (isRefresh) {
			mList.clear();
		}
		if (msg.what == ThreadConstants.WHAT_OTHER_ERROR) {
			mListener.handleNewsList(false, channel, isRefresh, mIsEnd);
		} else {
			new Thread() {
				public void run() {
					NewsDBManager db = new NewsDBManager(mContext.getApplicationContext());
					try {
						JSONObject jsonObj = new JSONObject(content);
						JSONArray jsonArray = jsonObj.getJSONArray(JSON_DATA_KEY);
						final List<NewsItem> page = new ArrayList<NewsItem>();
						// Only a page of exactly News.MORE_PAGE_COUNT items means more may follow.
						// Any other length, shorter or longer, marks the end.
						if (jsonArray.length() != News.MORE_PAGE_COUNT) {
							mIsEnd = true;
						} else {
							mIsEnd = false;
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							NewsItem item = new NewsItem();
							// Each item is tagged with the channel name from the bundle, not the
							// numeric channel.
							item.channel = channelName;
							JSONObject jsonItem = jsonArray.getJSONObject(i);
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
							if(!jsonItem.isNull(JSON_DIGEST_KEY)){
								item.digest=jsonItem.getString(JSON_DIGEST_KEY);
							}
							
							// Copying the stored read and favorite flags first means the item
							// handed to insertItem carries them rather than the defaults.
							NewsItem tmp = db.getNewsItemById(item.id);
							if(tmp!=null){
								item.isRead=tmp.isRead;
								item.isFavorite=tmp.isFavorite;
							}
							// Items are saved one at a time. If a later item fails, the earlier
							// ones stay in the database, but none of the page reaches mList.
							db.insertItem(item, city, channelName);
							// The page joins the list on the UI thread, where getList is read.
							page.add(item);
						}
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mList.addAll(page);
								mListener.handleNewsList(true, channel, isRefresh, mIsEnd);
							}
						});
					} catch (Exception e) {
						((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// If parsing failed after the length check, mIsEnd already
								// reflects this failed reply.
								mListener.handleNewsList(false, channel, isRefresh, mIsEnd);
							}
						});
					}
				};
			}.start();
		}
	}

	/**
	 * Returns the live list rather than a copy; it changes only on the UI thread.
	 */
	public List<NewsItem> getList() {
		return mList;
	}
	
	public interface GuideListListener {
		public void handleNewsList(boolean success, int channel, boolean isRefresh, boolean isEnd);
	}

}
