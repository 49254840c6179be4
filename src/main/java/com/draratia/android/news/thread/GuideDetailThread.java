/*
 * Fetches one post's detail over HTTP on a background thread and reports back through the handler.
 * The constructor builds the URL, run sets it on the base class and issues a GET, and
 * getMessageByContent packs the response body together with the refresh flag. Any failure or
 * unsuccessful response sends only WHAT_OTHER_ERROR.
 */
package com.draratia.android.news.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.network.AbstractThread;
import com.draratia.android.news.network.ThreadHandler;

/**
 * 获取指定帖子详情的线程
 * 
 */
public class GuideDetailThread extends AbstractThread {

	public final static String BUNDLE_IS_REFRESH = "is_refresh";

	/**
	 * Filled once in the constructor; id 7 with isLoadMore true and offset 2 gives
	 * ...detail?id=7&page=2.
	 */
	private String mUrl = "http://api.newsapp.example/news/1/detail?id=%d";
	private boolean mIsRefresh;
	private Handler mHandler;

	/**
	 * 初始化
	 * 
	 * @param handler 回到UI线程的Handler
	 * @param id 想要查询的帖子的id
	 * @param isRefresh 是否刷新
	 * @param isLoadMore 是否在url后附加页码
	 * @param offset 页码
	 */
	public GuideDetailThread(ThreadHandler handler, long id, boolean isRefresh, boolean isLoadMore, int offset) {
		super(handler);
		mHandler = handler;
		mUrl = String.format(mUrl, id);
		mIsRefresh = isRefresh;
		if(isLoadMore){
			mUrl = mUrl + "&page="+offset;
		}
	}

	@Override
	public void run() {
		super.setUrl(mUrl);
		try {
			String data = executeGet();
			// Error messages carry no bundle, so the refresh flag reaches the handler only on
			// success.
			if (successMessage(data)) {
				mHandler.sendMessage(getMessageByContent(data));
			} else {
				mHandler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
		}

	}

	@Override
	protected Message getMessageByContent(String data) {
		Bundle bundle = new Bundle();
		bundle.putString("handler_data", data);
		bundle.putBoolean(BUNDLE_IS_REFRESH, mIsRefresh);
		Message message = new Message();
		message.setData(bundle);
		return message;
	}

}
