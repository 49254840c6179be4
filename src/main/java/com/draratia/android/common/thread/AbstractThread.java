/*
 * Base for worker threads that call a server over HTTP and pass results to a Handler. A subclass
 * sets the URL with setUrl before calling executePost or executeGet. It then uses isSuccessful and
 * getMessageByContent to judge and package the body. Each helper builds a fresh client with 20000
 * ms socket and connect timeouts, no redirects, and the cookie store from
 * DefaultCookieStore.getSingleStore. The helpers return the body only on HTTP 200, and null for
 * any other status or when the URL is empty.
 */
package com.draratia.android.common.thread;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.util.DefaultCookieStore;
import com.draratia.android.common.util.StringUtils;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public abstract class AbstractThread extends Thread {
	protected AppContext mAppContext;
	protected final Handler mHandler;
	/**
	 * Used for both the socket timeout and the connect timeout, in milliseconds.
	 */
	private final int TIMEOUT = 20000;
	/**
	 * Stays null until setUrl is called; both helpers then skip the request and return null.
	 */
	private String url = null;

	public AbstractThread(AppContext appContext, Handler msgHandler) {
		mAppContext = appContext;
		mHandler = msgHandler;
	}
	
	protected void setUrl(String url){
		this.url = url;
	}
	
	protected String getUrl(){
		return this.url;
	}

	/**
	 * Declared to throw JSONException, so implementations can parse the body as JSON.
	 */
	protected abstract boolean isSuccessful(String data) throws JSONException;

	protected abstract Message getMessageByContent(String data);

	protected String executePost(List<BasicNameValuePair> nameValuePairs)
			throws ClientProtocolException, IOException {
		String data = null;

		if (!StringUtils.isEmpty(getUrl())) {
			HttpPost httpPost = new HttpPost(getUrl());
			// Form pairs are encoded as UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			// 链接超时(毫秒)、连接超时(毫秒) 
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
			HttpClientParams.setRedirecting(httpParameters, false);
			
			DefaultHttpClient mHttpClient = new DefaultHttpClient(
					httpParameters); 
			// The cookie store is fetched with the app's context, version and name and attached to
			// the client, so cookies carry across requests.
			DefaultCookieStore cookieStore = DefaultCookieStore.getSingleStore(mAppContext.getContext(),
					mAppContext.getVersion(),mAppContext.getAppName());
			mHttpClient.setCookieStore(cookieStore);
			HttpResponse httpResponse = mHttpClient.execute(httpPost);
			// Any status other than 200 leaves data null, even when the response has a body.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// No charset is passed here, unlike executeGet, so a response without a declared
				// charset is decoded with the library default.
				data = EntityUtils.toString(httpResponse.getEntity());
			}
			// Each call makes its own client, so its connections are released once the body has
			// been read.
			mHttpClient.getConnectionManager().shutdown();
		}

		return data;
	}
	
	protected String executeGet() throws ClientProtocolException, IOException{
		String data = null;

		if (!StringUtils.isEmpty(getUrl())) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
			HttpClientParams.setRedirecting(httpParameters, false);
			
			DefaultHttpClient mHttpClient = new DefaultHttpClient(httpParameters);
			
			DefaultCookieStore cookieStore = DefaultCookieStore.getSingleStore(mAppContext.getContext(),
					mAppContext.getVersion(),mAppContext.getAppName());
			mHttpClient.setCookieStore(cookieStore);
			Log.d("AbstractThread.executeGet","url="+getUrl());
			HttpGet httpGet = new HttpGet(getUrl());
			HttpResponse httpResponse = mHttpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			Log.d("AbstractThread.executeGet","statusCode="+statusCode);
			if (statusCode == HttpStatus.SC_OK) {
				// UTF-8 is the fallback charset when the response declares none.
				data = EntityUtils.toString(httpResponse.getEntity(),HTTP.UTF_8);
			}
			mHttpClient.getConnectionManager().shutdown();
		}

		return data;
		
	}
}
