package com.draratia.android.common.util;

import android.content.Context;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * One cookie store per process, so every request thread keeps the same session.
 */
public class DefaultCookieStore extends BasicCookieStore {
	private static DefaultCookieStore sStore;

	/**
	 * Synchronized so two first callers cannot make two stores.
	 */
	public static synchronized DefaultCookieStore getSingleStore(Context context,
			String versionName, String appName) {
		if (sStore == null) {
			sStore = new DefaultCookieStore();
		}
		return sStore;
	}
}
