/*
 * Fetches one of three supported-city lists, chosen by flag. A successful body goes to the
 * ThreadHandler with the flag under "type_flag". Other responses and exceptions become an empty
 * WHAT_OTHER_ERROR message.
 */
package com.draratia.android.news.thread;

import android.os.Bundle;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.news.network.AbstractThread;
import com.draratia.android.news.network.ThreadHandler;

public class GetCityListThread extends AbstractThread {
    
    /**
     * Indexed by mFlag: 0 the news list, 1 the diary list, 2 the core list for the new_house
     * channel.
     */
    private final String[] URL_FORMAT = 
        new String[]{"http://api.newsapp.example/news/1/support_cities/",
            "http://api.newsapp.example/diary/2/support_cities/",
            "http://api.newsapp.example/core/1/support_cities?channel=new_house"};
    
    private int mFlag;

    public GetCityListThread(ThreadHandler handler, int flag) {
        super(handler);
        this.mFlag = flag;
    }
    
    public void run() {
        // The index is read outside the try, so mFlag must be 0, 1 or 2. Any other value ends the
        // thread with an uncaught exception and sends no message.
        super.setUrl(URL_FORMAT[mFlag]);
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

    @Override
    protected Message getMessageByContent(String content) {
        Bundle data = new Bundle();
        data.putString("handler_data", content);
        // Lets the receiver tell which list the body belongs to.
        data.putInt("type_flag", mFlag);   
        Message msg = new Message();
        msg.setData(data);
        return msg;
    }
}
