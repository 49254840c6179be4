/*
 * Stand-in for the old Google Analytics tracker SDK, which no registry serves: it keeps the
 * members the app calls and sends nothing anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
	}

	public boolean dispatch() {
		return false;
	}

	public void trackPageView(String page) {
	}

	public void stop() {
	}
}
