/*
 * Loads a page of posts for one city and channel and posts the result to the ThreadHandler. The
 * constructor maps the channel constant to a fixed channel name and builds the query URL, and run
 * sends it as a GET through the base class. Every message from this thread carries the channel,
 * channel name, refresh flag and raw city in its bundle, whether it succeeds or fails. Failures
 * also set what to WHAT_OTHER_ERROR and omit the response data.
 */
package com.draratia.android.news.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.News;
import com.draratia.android.news.network.AbstractThread;
import com.draratia.android.news.network.ThreadHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 获取指定城市指定分类的帖子列表的线程
 * 
 */
public class GuideListThread extends AbstractThread {

	public final static String BUNDLE_CHANNEL_NAME = "channel_name";
	public final static String BUNDLE_CHANNEL = "channel";
	public final static String BUNDLE_REFRESH = "refresh";
	public final static String BUNDLE_CITY = "city";

	private String mUrl = "http://api.newsapp.example/news/1/local?city=%s&channel=%s&offset=%d&count=%d";
	private boolean mIsRefresh;
	private int mChannel;
	private String mChannelName;
	private ThreadHandler mHandler;
	private String mCity;

	/**
	 * 初始化
	 * 
	 * @param handler 回到UI线程的Handler
	 * @param context context
	 * @param city 想要查询的城市
	 * @param channel 分类
	 * @param count 帖子数
	 * @param offset 偏移量
	 * @param isRefresh 是否刷新
	 */
	public GuideListThread(ThreadHandler handler,Context context, String city, int channel,
			int count, int offset, boolean isRefresh) {
		super(handler);
		mIsRefresh = isRefresh;
		mChannel = channel;
		mHandler = handler;
		mCity = city;
		// A channel other than the two listed leaves the name null.
		mChannelName = null;
		if (channel == News.NEWS_DISCOUNT) {
			mChannelName = "\u6253\u6298";
		} else if (channel == News.NEWS_GUIDE) {
			mChannelName = "\u5bfc\u8d2d";
		}
		// Only the local parameter is re-encoded, so mCity keeps the city name as given. If UTF-8
		// were rejected, the unencoded name would go into the URL.
		try {
			city = URLEncoder.encode(city, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		// City Paris, the discount channel, offset 20 and count 10 fill
		// city=Paris&channel=<name>&offset=20&count=10, with the channel name inserted unencoded.
		mUrl = String.format(mUrl, city, mChannelName, offset, count);
	}

	@Override
	public void run() {
		super.setUrl(mUrl);
		try {
			String data = executeGet();
			if (successMessage(data)) {
				mHandler.sendMessage(getMessageByContent(data));
			} else {
				Bundle bundle = new Bundle();
				bundle.putInt(BUNDLE_CHANNEL, mChannel);
				bundle.putString(BUNDLE_CHANNEL_NAME, mChannelName);
				bundle.putBoolean(BUNDLE_REFRESH, mIsRefresh);
				bundle.putString(BUNDLE_CITY, mCity);
				Message message = new Message();
				message.setData(bundle);
				message.what = ThreadConstants.WHAT_OTHER_ERROR;
				mHandler.sendMessage(message);
			}
		} catch (Exception e) {
			Bundle bundle = new Bundle();
			bundle.putInt(BUNDLE_CHANNEL, mChannel);
			bundle.putString(BUNDLE_CHANNEL_NAME, mChannelName);
			bundle.putBoolean(BUNDLE_REFRESH, mIsRefresh);
			bundle.putString(BUNDLE_CITY, mCity);
			Message message = new Message();
			message.setData(bundle);
			message.what = ThreadConstants.WHAT_OTHER_ERROR;
			mHandler.sendMessage(message);
		}
	}

	@Override
	protected Message getMessageByContent(String data) {
		Bundle bundle = new Bundle();
		bundle.putString("handler_data", data);
		bundle.putInt(BUNDLE_CHANNEL, mChannel);
		bundle.putString(BUNDLE_CHANNEL_NAME, mChannelName);
		bundle.putBoolean(BUNDLE_REFRESH, mIsRefresh);
		bundle.putString(BUNDLE_CITY, mCity);
		Message message = new Message();
		message.setData(bundle);
		return message;
	}
}
