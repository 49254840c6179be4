/*
 * Binds bitmaps to ImageViews, using the subclass's local result at once and otherwise fetching
 * the remote one on a new thread for each request. bindImage stores the key as the view's tag. The
 * worker puts its bitmap in a Node and sends it through mHandler. onImageLoaded applies it only
 * while the tag still equals that key, so a view rebound to another key keeps its newer image.
 * stop sets a flag that makes later binds and pending results be ignored.
 */
package com.draratia.android.common.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

abstract public class ImageLoader<T> {
    protected boolean mStoped = false;

    public ImageLoader() {
    }

    /**
     * Carries one request's arguments to the worker thread and its bitmap back to the handler.
     */
    class Node {
        public String key;
        public String url;
        public T param;
        public ImageView image;
        public Bitmap bitmap;
        public int default_res;
        public int loading_res;
    }

    protected void bindImageHook(String tag, String url, T param, ImageView image, Bitmap bm) {
    }

    protected void onImageLoaded(String key, String url, T param, ImageView image, Bitmap bm, int default_res,
            int loading_res) {
        boolean tag_match = false;
        Object tag = image.getTag();
        if ((tag != null) && key.equals(tag)) {
            tag_match = true;
        }

        // On failure the view is changed only if a loading placeholder was shown, replacing it
        // with default_res; otherwise default_res is already showing.
        if (bm == null) {
            if (tag_match && (loading_res > 0)) {
                image.setImageResource(default_res);
            }
        } else {
            if (tag_match) {
                image.setImageBitmap(bm);
            }
        }
        bindImageHook(key, url, param, image, bm);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the loader, so
     * results reach onImageLoaded on that thread, which must be the UI thread for the view calls.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Node node = (Node) msg.obj;
            if (!mStoped) {
                onImageLoaded(node.key, node.url, node.param, node.image, node.bitmap, node.default_res,
                        node.loading_res);
            }
        }
    };

    class ImageThread extends Thread {
        public ImageThread(Node node) {
            mNode = node;
        }

        @Override
        public void run() {
            Bitmap bm = loadImageRemote(mNode.key, mNode.url, mNode.param);
            mNode.bitmap = bm;
            Message msg = mHandler.obtainMessage();
            msg.obj = mNode;
            mHandler.sendMessage(msg);
        }

        Node mNode;
    }

    protected abstract Bitmap loadImageLocal(String key, String url, T param);

    protected abstract Bitmap loadImageRemote(String key, String url, T param);

    public void bindImage(String key, String url, T t, ImageView image, int default_res, int loading_res) {
        if (mStoped) {
            return;
        }
        // The tag is set before any branch, including a null key, so an older pending load for
        // this view no longer matches.
        image.setTag(key);
        if (key == null) {
            image.setImageResource(default_res);
            bindImageHook(key, url, t, image, null);
        } else {
            Bitmap bm = loadImageLocal(key, url, t);
            if (bm != null) {
                image.setImageBitmap(bm);
                bindImageHook(key, url, t, image, bm);
            } else {
                if ((url == null) || (url.length() <= 0)) {
                    image.setImageResource(default_res);
                    bindImageHook(key, url, t, image, null);
                } else {
                    Node node = new Node();
                    node.key = key;
                    node.url = url;
                    node.param = t;
                    node.image = image;
                    node.default_res = default_res;
                    node.loading_res = loading_res;
                    // The placeholder shows until the worker's result arrives; a loading_res of 0
                    // or less falls back to default_res.
                    if (loading_res > 0) {
                        image.setImageResource(loading_res);
                    } else {
                        image.setImageResource(default_res);
                    }
                    ImageThread imageThread = new ImageThread(node);
                    imageThread.start();
                }
            }
        }
    }

    public void stop() {
        mStoped = true;
    }
}
