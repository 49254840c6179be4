/*
 * Holds a download's total content length and the bytes received so far.
 */
package com.draratia.android.more.update;

public class DownloadInfo {
	public int contentLength;
	public int byteSoFar;
}
