/*
 * Short toast helpers, and conversion between dp and pixels by the screen density.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.widget.Toast;

public class UIUtils {

	public static void displayToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void displayLongTimeToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static float dip2Px(Context context, float dip) {
		return dip * context.getResources().getDisplayMetrics().density;
	}

	public static int px2dip(Context context, float px) {
		// Adds 0.5 before truncating, which rounds to the nearest dp. For example, 46 px at
		// density 1.5 is 30.67, plus 0.5 gives 31.17, which becomes 31.
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
