/*
 * Parses a news detail reply on a worker thread, fills a shared NewsItemInfo and the comment
 * count, saves that info through TableNews and tells the listener whether it worked. handleMessage
 * passes the JSON text to an InnerThread along with a new InnerHandler. The thread answers with a
 * boolean "flag" in the message bundle, and InnerHandler then calls the listener with the fields
 * the worker filled. Unlike the diary handler, the core article keys here are required.
 */
package com.draratia.android.news.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.data.NewsItemInfo;
import com.draratia.android.news.db.TableNews;
import com.draratia.android.news.network.ThreadHandler;

import org.json.JSONObject;

public class NewsDetailHandler extends ThreadHandler {
	
	private NewsDetailListener mListener;
	/**
	 * Set from each parsed detail; 0 when "comments_number" is missing or null.
	 */
	private int mCommentsNumber;
	private Context mContext;
	/**
	 * Reused for every load, so each success overwrites it and the listener always gets this same
	 * instance.
	 */
	private NewsItemInfo mNewsItemInfo = new NewsItemInfo();
	
	public interface NewsDetailListener {
		public void refreshDetail(boolean isSuccess, int commentsNumber, NewsItemInfo info);
	}
	
	public NewsDetailHandler(Context context, NewsDetailListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == ThreadConstants.WHAT_OTHER_ERROR) {
			// The error code is reported as failure with a count of -1 and no info.
			mListener.refreshDetail(false, -1, null);
		} else {
			Bundle data = msg.getData();
			final String content = data.getString("handler_data");
			// InnerHandler is built on the thread calling handleMessage and runs the listener on
			// that thread's looper.
			InnerThread thread = new InnerThread(content, new InnerHandler());
			thread.start();
		}
	}
	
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
					JSONObject jsonData = jsonObject.getJSONObject("data");
					// getLong and getString throw when a key is missing, so a reply without any of
					// these seven keys fails before the shared info changes.
					long id = jsonData.getLong("id");
					String body =jsonData.getString("body");
					String url = jsonData.getString("ori_url");
					String datetime = jsonData.getString("datetime");
					String title = jsonData.getString("title");
					String siteUrl = jsonData.getString("site_url");
					String source = jsonData.getString("source");
					// A picture URL missing here is null in the shared info, as in a new one.
					String original_pic = null;
					if(!jsonData.isNull("original_pic")) {
						original_pic = jsonData.getString("original_pic");
					}
					String bmiddle_pic = null;
					if(!jsonData.isNull("bmiddle_pic")) {
						bmiddle_pic = jsonData.getString("bmiddle_pic");
					}
					String thumbnail_pic = null;
					if(!jsonData.isNull("thumbnail_pic")) {
						thumbnail_pic = jsonData.getString("thumbnail_pic");
					}
					mCommentsNumber = 0;
					if(!jsonData.isNull("comments_number")) {
						mCommentsNumber = jsonData.getInt("comments_number");
					}
					// The weibo id is 0 when "original_weibo_id" is missing or null.
					long weiboId = 0;
					if(!jsonData.isNull("original_weibo_id")) {
						weiboId = jsonData.getLong("original_weibo_id");
					}
					mNewsItemInfo.originId = id;
					mNewsItemInfo.title = title;
					mNewsItemInfo.body = body;
					mNewsItemInfo.url = url;
					mNewsItemInfo.datetime = datetime;
					mNewsItemInfo.siteUrl = siteUrl;
					mNewsItemInfo.source = source;
					mNewsItemInfo.commentsNumber = mCommentsNumber;
					mNewsItemInfo.originalWeiboId = weiboId;
					mNewsItemInfo.originPic = original_pic;
					mNewsItemInfo.bmiddlePic = bmiddle_pic;
					mNewsItemInfo.thumbnailPic = thumbnail_pic;
					
					// The shared info object itself is passed to insertDetail. An insert error
					// reports failure even though the fields were already updated.
					TableNews db = new TableNews(mContext.getApplicationContext());
					db.insertDetail(mNewsItemInfo);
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
			boolean flag = data.getBoolean("flag");
			if (flag) {
				// The worker sets these fields before sending the message, so they hold this
				// reply's values when the listener reads them.
				mListener.refreshDetail(true, mCommentsNumber, mNewsItemInfo);
			} else {
				mListener.refreshDetail(false, -1, null);
			}
		}
		
	}
}
