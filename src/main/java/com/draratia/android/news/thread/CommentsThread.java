/*
 * Fetches comments for an item: with flag 0 a page of all comments starting at offset, with flag 1
 * the top comments. A "success" body goes to the ThreadHandler. Any other response, or any
 * exception, becomes an empty ThreadConstants.WHAT_OTHER_ERROR message.
 */
package com.draratia.android.news.thread;

import android.os.Bundle;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.network.AbstractThread;
import com.draratia.android.news.network.ThreadHandler;

public class CommentsThread extends AbstractThread {
    
    /**
     * Indexed by flag: entry 0 takes id and offset, entry 1 takes only the id.
     */
    private static final String[] URL = new String[] {
        "http://api.newsapp.example/news/1/comments?id=%d&offset=%d",
        "http://api.newsapp.example/news/1/top_comments?id=%d"
    };
    
    private String mUrl;

    public CommentsThread(ThreadHandler handler, int offset, long id, int flag) {
        super(handler);
        // Any flag other than 0 formats URL[flag] with the id alone, so flag has to be 0 or 1 to
        // stay within the array.
        if (flag == 0) {
            mUrl = String.format(URL[flag], id, offset);
        } else {
            mUrl = String.format(URL[flag], id);
        }
    }
    
    public void run() {
        super.setUrl(mUrl);
        try {
            String message = executeGet();
            if (successMessage(message)) {                
                handler.sendMessage(getMessageByContent(message));
            } else {
                handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
        }  
    }

    @Override
    protected Message getMessageByContent(String content) {
        Bundle data = new Bundle();
        data.putString("handler_data", content);       
        Message msg = new Message();
        msg.setData(data);
        return msg;
    }
}
