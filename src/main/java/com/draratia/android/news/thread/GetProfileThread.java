/*
 * Downloads an image from a URL, decodes it into a Bitmap and sends it to the Handler as obj of a
 * what-0 message. Failures are printed and leave the bitmap null, so the receiver gets null rather
 * than an error code. Nothing is cached.
 */
package com.draratia.android.news.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.util.NetworkUtils;

public class GetProfileThread extends Thread {
    
    private String mUrl;
    private Handler mHandler;
    
    public GetProfileThread(String url, Handler handler) {
        mUrl = url;
        mHandler = handler;
    }
    
    public void run() {
        Bitmap originBitmap = null;
        try {
            byte[] imgData = NetworkUtils.downLoadImage(mUrl);
            originBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                        
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after success or failure, so one message is sent per run.
            Message msg = mHandler.obtainMessage(0, originBitmap);        
            mHandler.sendMessage(msg);
        }
    }
}
