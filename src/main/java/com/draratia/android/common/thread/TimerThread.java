/*
 * Sleeps, then posts one empty message to a TimerHandler, which fires its listener's timeOut().
 */
package com.draratia.android.common.thread;

import android.os.Message;

public class TimerThread extends Thread {
	private int mTime;
	private TimerHandler mHandler;
	public TimerThread(int time, TimerHandler handler) {
		mTime = time;
		mHandler = handler;
	}
	
	public void run(){
		try {
			// The time is given in seconds, so 5 gives 5000 ms; an interrupt skips the message.
			this.sleep(mTime * 1000);
			mHandler.sendMessage(new Message());
		} catch (InterruptedException e) {
		}
	}
}
