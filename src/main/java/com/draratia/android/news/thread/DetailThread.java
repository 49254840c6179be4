package com.draratia.android.news.thread;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.network.AbstractThread;
import com.draratia.android.news.network.ThreadHandler;

/**
 * Fetches one item's detail from a path built from the app name, API version and id.
 */
public class DetailThread extends AbstractThread {

    private static final String GET_DETAIL_URL = "http://api.newsapp.example/%s/%d/detail?id=%d";

    private long mId;
    private String mAppName;
    private int mVersion;
    
    /**
     * this class is used for getting the detail of a specified item
     * @param handler
     *            receives the result
     * @param itemId
     *            the id of the item
     * @param appName
     *            the app name used in the request path
     * @param version
     *            the api version used in the request path
     */
    public DetailThread(ThreadHandler handler, long itemId, String appName, int version) {
        super(handler);
        this.mId = itemId;
        mAppName = appName;
        mVersion = version;
    }

    
    public void run() {
        // Example: app name "news", version 1 and id 42 give ".../news/1/detail?id=42".
        String url = String.format(GET_DETAIL_URL, mAppName,
                mVersion, mId);
        super.setUrl(url);
        try {
            String message = executeGet();           
            if (successMessage(message)) {
                handler.sendMessage(getMessageByContent(message));
            } else {
                // A non-success reply and an exception are both reported as what 3.
                handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
         
        }  
    }
}
