/*
 * Loads a bitmap off the main thread: a worker thread asks the supplied ThumbnailContext for a
 * cached thumbnail by tag, downloads from the URL on a miss and caches the result, then posts the
 * bitmap through a Handler. The callback therefore runs on the thread that called loadThumbnail,
 * which must have a Looper.
 */
package com.draratia.android.common.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

public class ThumbnailAsyncImageLoader {

	public interface ThumbnailContext {

		Bitmap getThumbnail(String tag);

		void saveThumbnail(String tag, final Bitmap thumbnail);

		Bitmap downloadFromUrl(String imageUrl) throws Exception;
	}

	public interface ThumbnailCallback {
		void loaded(Bitmap bitmap);
	}

	public void loadThumbnail(final ThumbnailContext context,
			final String tag, final String imageUrl,
			final ThumbnailCallback imageCallback) {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.loaded((Bitmap) message.obj);
			}
		};

		new Thread() {
			@Override
			public void run() {
				Bitmap thumbnail = context.getThumbnail(tag);

				if (thumbnail == null) {
					Bitmap bitmap = null;
					try {
						bitmap = context.downloadFromUrl(imageUrl);
					} catch (Exception e) {
						// ignore download errors
					}

					if (bitmap != null ) {
						context.saveThumbnail(tag, bitmap);
						thumbnail = bitmap;
					}
				}

				// When both the cache lookup and the download fail, thumbnail stays null and the
				// callback receives null.
				Message message = handler.obtainMessage(0, thumbnail);
				handler.sendMessage(message);
			}
		}.start();
	}
}
