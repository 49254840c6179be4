/*
 * Shared Handler bundle keys, the error what-codes 1 and 3, and string keys for worker threads.
 */
package com.draratia.android.common.thread;

public class ThreadConstants {
	public static final String HANDLER_DATA = "handler_data";
	public static final int WHAT_ERROR = 1;
	public static final int WHAT_OTHER_ERROR = 3;
	public static final String DATA = "data";
	public static final String SUCCESS = "success";
	public static final String MESSAGE = "message";
	public static final String ID = "id";
}
