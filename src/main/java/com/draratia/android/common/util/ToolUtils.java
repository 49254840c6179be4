package com.draratia.android.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ToolUtils {

	/**
	 * Starts the installed package, or opens its download URL when it is not installed.
	 */
	public static void runApplication(Context context, String packageName, String downloadUrl) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			// downloadUrl must not be null here, since Uri.parse throws on null.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
		}
		// Needed because the context need not be an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// nothing can open it
		}
	}
}
