package com.draratia.android.common;

/**
 * One app of the server's more-apps list.
 */
public class MoreAppData {
	public String name;
	public String verbose_name;
	public String intro;
	public String last_version;
	/**
	 * Raw picture bytes, kept in the icon BLOB column of MoreDBHelper.
	 */
	public byte[] icon;
	public String url;
	public String market;
	public String package_name;
}
