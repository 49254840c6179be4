/*
 * Stand-in for the exchange (app wall) ad SDK, which no registry serves: the request always
 * succeeds, on the main thread, with no campaigns.
 */
package com.exchange.Controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ExchangeDataService {
	public static void requestDataAsyn(Context context, final ExchangeDataRequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.dataReceived(1);
			}
		});
	}
}
