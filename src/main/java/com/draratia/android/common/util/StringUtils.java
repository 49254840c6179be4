package com.draratia.android.common.util;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String helpers shared by the screens and the request threads.
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Flattens a top-level JSON object into a map of its values as strings.
	 */
	public static HashMap<String, String> parseResponse(String response) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		JSONObject json = new JSONObject(response);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Nested objects and arrays come out as their JSON text, numbers and booleans as their
			// string form.
			map.put(key, json.optString(key));
		}
		return map;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" becomes "MM-dd HH:mm", "yyyy-MM-dd" becomes "MM-dd"; anything else is
	 * given back as it is.
	 */
	public static String getShortDateTime(String dateTime) {
		// Null gives the empty string.
		if (dateTime == null) {
			return "";
		}
		// Only the dash at index 4 is checked; from 16 characters on, indexes 5 to 15 are kept,
		// dropping the year and seconds.
		if (dateTime.length() >= 16 && dateTime.charAt(4) == '-') {
			return dateTime.substring(5, 16);
		}
		if (dateTime.length() == 10 && dateTime.charAt(4) == '-') {
			return dateTime.substring(5);
		}
		return dateTime;
	}
}
