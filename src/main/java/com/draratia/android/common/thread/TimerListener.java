/*
 * Callback that TimerHandler runs on its own thread when a timer message arrives.
 */
package com.draratia.android.common.thread;

public interface TimerListener {
	void timeOut();
}
