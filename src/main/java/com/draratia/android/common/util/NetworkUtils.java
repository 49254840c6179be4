/*
 * Checks for a connected network and fetches a URL's body over HTTP with twenty-second limits.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class NetworkUtils {
	/**
	 * Milliseconds, used both for connecting and for waiting on data.
	 */
	private static final int TIMEOUT = 20000;

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service, or no active network, counts as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The raw body of the URL; any status but 200 is an error.
	 */
	public static byte[] downLoadImage(String url) throws Exception {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		// Makes a new client for each call; its connections are shut down in the finally block
		// whether the request succeeds or throws.
		DefaultHttpClient client = new DefaultHttpClient(params);
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// A reply with any status other than 200, such as 404, reaches the caller as an
				// IOException that carries the code.
				throw new IOException("status " + response.getStatusLine().getStatusCode());
			}
			return EntityUtils.toByteArray(response.getEntity());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
