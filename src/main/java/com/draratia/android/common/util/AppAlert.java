/*
 * Holds at most one pending alert taken from server replies and shows it as a dialog on the next
 * actionAlerts call. checkData replaces any pending alert with the newer one. actionAlerts takes
 * and clears the alert under the class lock, so two screens cannot both show it.
 */
package com.draratia.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * An alert that a server reply may carry under "alert" ({"title", "message", "url"}); it is kept
 * until a screen shows it, once.
 */
public class AppAlert {
	private static JSONObject sAlert;

	public static synchronized void checkData(JSONObject json) {
		// A reply with no object under "alert" leaves any pending alert as it is.
		JSONObject alert = json.optJSONObject("alert");
		if (alert != null) {
			sAlert = alert;
		}
	}

	public static void actionAlerts(final Activity activity, String okLabel, String cancelLabel) {
		final JSONObject alert;
		synchronized (AppAlert.class) {
			alert = sAlert;
			sAlert = null;
		}
		if (alert == null) {
			return;
		}
		final String url = alert.optString("url");
		new AlertDialog.Builder(activity).setTitle(alert.optString("title"))
				.setMessage(alert.optString("message"))
				.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With no url, OK only closes the dialog.
						if (!StringUtils.isEmpty(url)) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					}
				}).setNegativeButton(cancelLabel, null).show();
	}
}
