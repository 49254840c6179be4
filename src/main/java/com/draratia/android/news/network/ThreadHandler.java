package com.draratia.android.news.network;

import android.os.Handler;
import android.os.Message;

/**
 * The handler the request threads report to; screens and handlers override handleMessage.
 */
public class ThreadHandler extends Handler {
	/**
	 * A Handler built this way is bound to the creating thread's Looper, so create it on the main
	 * thread.
	 */
	public ThreadHandler() {
		super();
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}
}
