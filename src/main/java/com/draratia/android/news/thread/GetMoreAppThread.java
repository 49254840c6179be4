/*
 * Requests the more-apps list for the "news" app on platform 0. When the server reports "success",
 * the body is sent to the ThreadHandler through AbstractThread's default getMessageByContent.
 * Otherwise an empty WHAT_OTHER_ERROR message is sent.
 */
package com.draratia.android.news.thread;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.network.AbstractThread;
import com.draratia.android.news.network.ThreadHandler;

public class GetMoreAppThread extends AbstractThread {
    
    private static final String URL = "http://api.newsapp.example/service/1/more_apps?current=news&platform=0";
    

    public GetMoreAppThread(ThreadHandler handler) {
        super(handler);
        
    }

    public void run() {
        super.setUrl(URL);
        try {
            String content = executeGet();
            if (successMessage(content)) {                
                handler.sendMessage(getMessageByContent(content));
            } else {
                handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
        }  
    }
}
