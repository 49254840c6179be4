/*
 * Handler that calls the listener's timeOut() for every message it receives, whatever the message
 * holds.
 */
package com.draratia.android.common.thread;

import android.os.Handler;
import android.os.Message;

public class TimerHandler extends Handler {
	TimerListener mListener;
	public TimerHandler(TimerListener listener) {
		mListener = listener;
	}
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		mListener.timeOut();
	}
}
