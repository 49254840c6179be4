/*
 * Fetches autocomplete suggestions with an HTTP GET on a background thread and reports to a
 * Handler. The constructor fills the URL template and keeps the trimmed query. run() then makes
 * the request. It posts the raw response body together with that query in a Message bundle, or an
 * empty HANDLER_ERROR message if any exception occurs.
 */
package com.draratia.android.common.autocomplete;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AutoCompleteQueryThread extends Thread {
	private String mUrl = "http://www.listings.example/suggestion/search.fcgi?count=10&ch=%s&format=json&callback=&city=%s&q=%s";
	private Handler mHandler;
	private String mText;

	/**
	 * Values for the channel argument, which fills the ch parameter of the URL.
	 */
	public static final String CHANNEL_FANG = "Fang";
	public static final String CHANNEL_NEWHOUSE = "NewHouse";

	public AutoCompleteQueryThread(Context context, Handler msgHandler,
			String city, String query, String channel) {
		// Placeholders fill in order channel, city, query; city and the trimmed query are
		// URL-encoded as UTF-8.
		try {
			mUrl = String.format(mUrl, channel, URLEncoder.encode(city, "UTF-8"),
					URLEncoder.encode(query.trim(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		// The query text goes back with each result, unencoded, so the handler can tell which
		// input a reply answers.
		mText = query.trim();
		mHandler = msgHandler;
	}

	@Override
	public void run() {
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(httpParameters,
					AutoCompleteConstant.TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					AutoCompleteConstant.TIMEOUT);
			// Redirects are not followed, so a redirect response's body is passed on as it is.
			HttpClientParams.setRedirecting(httpParameters, false);
			DefaultHttpClient mHttpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(mUrl);
			HttpResponse httpResponse = mHttpClient.execute(httpGet);
			String data = EntityUtils.toString(
					httpResponse.getEntity(), HTTP.UTF_8);
			// The message keeps the default what of 0, which tells a result apart from
			// HANDLER_ERROR (1).
			mHandler.sendMessage(getMessageByContent(data));
		} catch (Exception e) {
			// A timeout, a network failure or a body-reading failure all arrive here; the message
			// carries no bundle.
			mHandler.sendEmptyMessage(AutoCompleteConstant.HANDLER_ERROR);
			Log.e("ff", e.toString());
		}
	}

	private Message getMessageByContent(String data) {
		Bundle bundle = new Bundle();
		bundle.putString(AutoCompleteConstant.HANDLER_DATA_KEY, data);
		bundle.putString(AutoCompleteConstant.HANDLER_TEXT, mText);

		Message mes = new Message();
		mes.setData(bundle);
		return mes;
	}

}
