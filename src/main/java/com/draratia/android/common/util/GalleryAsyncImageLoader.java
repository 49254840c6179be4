/*
 * Returns a cached thumbnail through a GalleryContext at once; otherwise it downloads the image on
 * a new thread, saves it under the tag and hands it back on the activity's UI thread.
 */
package com.draratia.android.common.util;

import android.app.Activity;
import android.graphics.Bitmap;

public class GalleryAsyncImageLoader {
    // 本接口定义这个活动需要提供的功能。
    public interface GalleryContext {
        public Activity getActivity();

        public Bitmap getBitmap(String thumb_filename);

        public Bitmap downloadFromUrl(String url) throws Exception;

        public void saveBitmap(String thumb_filename, Bitmap bm);
    }

    public interface GalleryCallback {
        void loaded(Bitmap bm);
    }

    public void loadThumbnail(final GalleryContext context, final String tag, final String imageUrl,
            final GalleryCallback imageCallback) {
        // On a cache hit the callback runs synchronously on the caller's thread, before
        // loadThumbnail returns.
        Bitmap ret = context.getBitmap(tag);
        if (ret != null) {
            imageCallback.loaded(ret);
            return;
        }

        new Thread() {
            @Override
            public void run() {
                Bitmap bm = null;
                try {
                    bm = context.downloadFromUrl(imageUrl);
                } catch (Exception e) {
                }
                // A failed download, whether it threw or returned null, ends here without any
                // callback, so the caller hears nothing.
                if (bm != null) {
                    final Bitmap bitmap = bm;
                    context.saveBitmap(tag, bm);
                    context.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            imageCallback.loaded(bitmap);
                        }
                    });
                }
            }
        }.start();
    }
}
