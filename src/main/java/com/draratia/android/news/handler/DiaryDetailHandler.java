/*
 * Parses a diary detail reply on a worker thread, fills a shared DiaryItemInfo, stores a copy in
 * the article database and tells the listener whether it worked. handleMessage passes the JSON
 * text to an InnerThread along with a new InnerHandler. The thread answers through that handler
 * with a boolean "flag" in the message bundle, and InnerHandler calls the listener. The worker
 * writes mDiaryItemInfo before it sends the message, and InnerHandler reads it afterwards.
 */
package com.draratia.android.news.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.data.DiaryItemInfo;
import com.draratia.android.news.db.ArticleDBManager;
import com.draratia.android.news.network.ThreadHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiaryDetailHandler extends ThreadHandler {
	
	private DiaryDetailListener mListener;
	private int mCommentsNumber;
	private Context mContext;
	/**
	 * One object is reused for every load, so each success overwrites it and the listener gets
	 * this same instance each time.
	 */
	private DiaryItemInfo mDiaryItemInfo = new DiaryItemInfo();
	
	public interface DiaryDetailListener {
		public void refreshDetail(boolean isSuccess, int commentsNumber, DiaryItemInfo info);
	}
	
	public DiaryDetailHandler(Context context, DiaryDetailListener listener) {
		this.mListener = listener;
		mContext = context;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// The error code is reported as failure with a count of -1 and no info.
		if (msg.what == ThreadConstants.WHAT_OTHER_ERROR) {
			mListener.refreshDetail(false, -1, null);
		} else {
			Bundle data = msg.getData();
			final String content = data.getString("handler_data");
			// InnerHandler uses the no-argument Handler constructor, so it runs its callback on
			// the looper of the thread that calls handleMessage.
			InnerThread thread = new InnerThread(content, new InnerHandler());
			thread.start();
		}
	}
	
	/**
	 * Any exception is caught and sent as flag false: a missing "data" object, a bad address entry
	 * or a database error.
	 */
	private class InnerThread extends Thread {
		
		private Handler mHandler;
		private String mContent;
		public InnerThread(String content, Handler handler) {
			this.mHandler = handler;
			this.mContent = content;
		}
		@Override
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject(mContent);
				if(jsonObject != null) {
					// The key constants are borrowed from GuideDetailHandler, so "data", "id",
					// "site_url", "title" and "body" are read here as well.
					JSONObject jsonData = jsonObject.getJSONObject(GuideDetailHandler.JSON_DATA_KEY);
					// Every field starts as "" or 0. A missing or null key therefore clears that
					// field in the shared info instead of keeping the last diary's value.
					String body ="";
					String url = "";
					long id=0;
					String date="";
					String title="";
					String siteUrl="";
					String author="";
					String addresses = "";
					int star = 0;
					String communities = "";
					if(!jsonData.isNull(GuideDetailHandler.JSON_ID_KEY)) {
						id = jsonData.getLong(GuideDetailHandler.JSON_ID_KEY);
					}
					if(!jsonData.isNull("author")) {
						author=jsonData.getString("author");
					}
					// Each entry's "address" is joined with a trailing space, for example
					// [{"address":"A"},{"address":"B"}] becomes "A B ". An entry without "address"
					// throws and fails the whole load.
					if(!jsonData.isNull("addresses")) {
						JSONArray array=jsonData.getJSONArray("addresses");
						StringBuffer sb=new StringBuffer();
						for(int i=0;i<array.length();i++){
							JSONObject ob=array.getJSONObject(i);
							sb.append(ob.getString("address")+" ");
						}
						addresses=sb.toString();
					}
					if(!jsonData.isNull(GuideDetailHandler.JSON_SITE_URL_KEY)) {
						siteUrl=jsonData.getString(GuideDetailHandler.JSON_SITE_URL_KEY);
					}
					if(!jsonData.isNull(GuideDetailHandler.JSON_TITLE_KEY)) {
						title=jsonData.getString(GuideDetailHandler.JSON_TITLE_KEY);
					}
					if(!jsonData.isNull(GuideDetailHandler.JSON_BODY_KEY)) {
						body=jsonData.getString(GuideDetailHandler.JSON_BODY_KEY);
					}
					if(!jsonData.isNull("url")) {
						url=jsonData.getString("url");
					}
					if(!jsonData.isNull("date")) {
						date=jsonData.getString("date");
					}
					if(!jsonData.isNull("star")) {
						star=jsonData.getInt("star");
					}
					if(!jsonData.isNull("communities")) {
						communities=jsonData.getString("communities");
					}
					// The shared info is only written once every key has been parsed. A database
					// error after this point still reports failure, but the info already holds the
					// new values.
					mDiaryItemInfo.id = id;
					mDiaryItemInfo.author = author;
					mDiaryItemInfo.addresses = addresses;
					mDiaryItemInfo.siteUrl = siteUrl;
					mDiaryItemInfo.title = title;
					mDiaryItemInfo.body = body;
					mDiaryItemInfo.url = url;
					mDiaryItemInfo.date = date;
					mDiaryItemInfo.star = star;
					mDiaryItemInfo.communities = communities;
					ArticleDBManager db = new ArticleDBManager(mContext.getApplicationContext());
					// The stored copy has no id set; the id is passed to insertDetail separately.
					DiaryItemInfo itemInfo = new DiaryItemInfo();
					itemInfo.title = title;
					itemInfo.body = body;
					itemInfo.author = author;
					itemInfo.star = star;
					itemInfo.url = url;
					itemInfo.communities = communities;
					itemInfo.addresses = addresses;
					itemInfo.date = date;
					itemInfo.siteUrl = siteUrl;
					db.insertDetail(itemInfo, id);
					// Success is signalled only after insertDetail returns.
					Message msg = new Message();
					Bundle data = msg.getData();
					data.putBoolean("flag", true);
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				Bundle data = msg.getData();
				data.putBoolean("flag", false);
				mHandler.sendMessage(msg);
			}
		}
		
	}
	
	private class InnerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			// getBoolean gives false when the key is absent.
			boolean flag = data.getBoolean("flag");
			if (flag) {
				mListener.refreshDetail(true, mCommentsNumber, mDiaryItemInfo);
			} else {
				mListener.refreshDetail(false, -1, null);
			}
		}
		
	}

}
