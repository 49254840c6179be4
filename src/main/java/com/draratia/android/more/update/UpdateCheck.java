/*
 * Supports update checks: it fetches version information from a remote HTTP service and posts the
 * raw response to a Handler, compares dotted version strings numerically, and uses the default
 * SharedPreferences both to read a stored "new_version" and to rate-limit checks by a saved
 * timestamp.
 */
package com.draratia.android.more.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draratia.android.common.util.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

// Use SharedPreferences
public class UpdateCheck {
	
	/**
	 * True only when a non-empty "new_version" is stored and it is strictly newer than
	 * currentVersion by versionCompare.
	 */
	public static boolean isCurrentVersionOut(Context context,String currentVersion){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String version = sp.getString("new_version", "");
		if(StringUtils.isEmpty(version)) {
			return false;
		}
		if (versionCompare(version,currentVersion)) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Blocks for the HTTP request, with 30-second timeouts and redirects off, and sends the body
	 * as UTF-8 text under the key "data" whatever the status code.
	 */
	public static void getWhatsNew(final Handler handler,String appName) {
		try {
			final HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setSoTimeout(params, 30000);
			HttpConnectionParams.setConnectionTimeout(params, 30000);
			HttpClientParams.setRedirecting(params, false);
			DefaultHttpClient mHttpClient = new DefaultHttpClient(params);
			
			HttpGet httpget = new HttpGet("http://www.update-service.example/service/check_version?platform=0&name="+appName);
			HttpResponse response = mHttpClient.execute(httpget);

			String out = EntityUtils.toString(response.getEntity(), "UTF-8");
			Bundle data = new Bundle();
			data.putString("data", out);
			Log.v("out", out);
			Message msg = new Message();
			msg.setData(data);
			handler.sendMessage(msg);
		} catch (Exception e) {
			// no data: the handler still hears that the check ended
			handler.sendMessage(new Message());
		}
	}

	public static boolean versionCompare(String newVersion, String localVersion) {
		// Missing parts count as 0, so "1.2" equals "1.2.0" and gives false, while "1.2.10"
		// against "1.2.9" gives true at the third part; a non-numeric part throws
		// NumberFormatException.
		String[] version1 = newVersion.split("\\.");
		String[] version2 = localVersion.split("\\.");
		for (int i = 0; i < Math.max(version1.length, version2.length); i++) {
			int part1 = i < version1.length ? Integer.parseInt(version1[i].trim()) : 0;
			int part2 = i < version2.length ? Integer.parseInt(version2[i].trim()) : 0;
			if (part1 != part2) {
				return (part1 > part2);
			}
		}
		return false;
	}
	
	/**
	 * Returns true and saves the current time under key when more than time milliseconds have
	 * passed since the saved time; with no saved value the stored 0 makes the first call true.
	 * Because a true result also records the time, the next call within time milliseconds returns
	 * false.
	 */
	public static boolean isLastCheckingTimeOut(Context context, String key, int time) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		long lastTime = sp.getLong(key, 0L);
		long currentTime = System.currentTimeMillis();
		if (currentTime > (lastTime + time)) {
			sp.edit().putLong(key, currentTime).commit();
			return true;
		}
		return false;
	}
}
