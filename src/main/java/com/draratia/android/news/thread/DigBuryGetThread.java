/*
 * Fetches an item's summary for a given app name and item id. The body goes to the ThreadHandler
 * when the server answers "success"; otherwise an empty WHAT_OTHER_ERROR message is sent. run()
 * prepares a Looper on entry and quits it in finally.
 */
package com.draratia.android.news.thread;

import android.os.Looper;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.network.AbstractThread;
import com.draratia.android.news.network.ThreadHandler;

public class DigBuryGetThread extends AbstractThread {

    private String item_id;
    private String mAppName;

    private static final String URL = "http://api.newsapp.example/service/1/item_summary?app_name=%s&item_id=%s";

    public DigBuryGetThread(ThreadHandler handler, String item_id, String appName) {
        super(handler);
        this.item_id = item_id;
        mAppName = appName;
    }

    public void run() {
        // Creates a Looper for this worker thread; the quit in finally releases it on every path.
        Looper.prepare();

        // Both values are inserted as strings without URL encoding.
        String url = String.format(URL, mAppName, item_id);
        super.setUrl(url);
        try {
            String message = executeGet();

            if (successMessage(message)) {
                handler.sendMessage(getMessageByContent(message));
            } else {
                handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
        } finally {
            Looper.myLooper().quit();
        }
    }
}
