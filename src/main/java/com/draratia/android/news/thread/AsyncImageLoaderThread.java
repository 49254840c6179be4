/*
 * Loads a bitmap for an item id, first from GraphManager's saved "<id>.png" and otherwise by
 * downloading it from the URL and saving it under that name. Whatever the outcome, the Handler
 * gets a message with what 0, the bitmap or null as obj, and the id and digest in its data, so the
 * receiver can match the image to its item.
 */
package com.draratia.android.news.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.news.GraphManager;

public class AsyncImageLoaderThread extends Thread {
    
    private String mUrl;
    private Handler mHandler;
    private String mDigest;
    
    private final GraphManager mGraphManager = new GraphManager();
    
    private long mId;
    
    public AsyncImageLoaderThread(long id, String url, String digest, Handler handler) {
        mUrl = url;
        mId = id;
        mHandler = handler;
        mDigest = digest;
    }
    
    public void run() {
        Bitmap originBitmap = null;
        try {
            // On a cache hit getSinglePic is called twice, once to test and once to keep the
            // result.
            if (mGraphManager.getSinglePic(mId + ".png") != null) {
                originBitmap = mGraphManager.getSinglePic(mId + ".png");
            } else {
                byte[] imgData = NetworkUtils.downLoadImage(mUrl);
                originBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                mGraphManager.saveSinglePic(originBitmap, mId + ".png");
            }
            
        } catch (Exception e) {
        } finally {
            // Runs even after an exception. If decoding succeeded but saving failed, the decoded
            // bitmap is still delivered.
            Message msg = mHandler.obtainMessage(0, originBitmap);
            Bundle data = msg.getData();
            data.putLong("id", mId);
            data.putString("digest", mDigest);         
            mHandler.sendMessage(msg);
        }
    }
}
