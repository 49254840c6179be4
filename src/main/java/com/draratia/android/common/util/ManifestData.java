/*
 * Reads one meta-data entry from the app's own manifest as text.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestData {

	/**
	 * The application's meta-data value under that name, or null.
	 */
	public static String getString(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData == null) {
				return null;
			}
			Object value = info.metaData.get(name);
			// Values that are not strings, such as numbers or booleans, come back through
			// toString.
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
