/*
 * Fetches a page of news for a named channel and reports to a ThreadHandler with the channel and a
 * caller-supplied flag. The constructor fixes the URL, including the device id read from
 * TelephonyManager, and run() passes it to AbstractThread's executeGet. Every outcome sends a data
 * message built by the overridden getMessageByContent: a success, a non-success body or an
 * exception, which sends a null body.
 */
package com.draratia.android.news.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.draratia.android.news.network.AbstractThread;
import com.draratia.android.news.network.ThreadHandler;

public class ChannelNewsThread extends AbstractThread {

    private static final String URL = "http://api.newsapp.example/news/1/channel?name=%s&offset=%d&count=%d";
    
    private final String mUrl;
    private final int mFlag;

    private final String mChannel;
    

    /**
     * Loads the news of a channel; the flag is passed back to the handler
     * together with the result.
     */
    public ChannelNewsThread(ThreadHandler handler, String channel, int offset, int count, int flag, Context context) {
        super(handler);
        this.mFlag = flag;
        // Arguments for name=%s, offset=%d and count=%d, in order; the channel is inserted without
        // URL encoding.
        Object[] params = new Object[]{channel, offset, count};
        mChannel = channel;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        String uuid = "&uuid=" + tm.getDeviceId();
        // Concatenation happens before formatting. Channel "sports", offset 0 and count 20 give
        // ...?name=sports&offset=0&count=20&uuid=<device id>&app_name=news&platform=0.
        mUrl = String.format(URL + uuid + "&app_name="
                + "news" + "&platform=0", params);
        
    }

    public void run() {
        super.setUrl(mUrl);
        try {
            String message = executeGet();
            // Both branches send the same message, so the receiver must read the body's "message"
            // field itself to tell success from failure.
            if (successMessage(message)) {                
                handler.sendMessage(getMessageByContent(message));
            } else {
                handler.sendMessage(getMessageByContent(message));
            }
        } catch (Exception e) {
            // A null "handler_data" tells the receiver that the request or the JSON parsing threw.
            handler.sendMessage(getMessageByContent(null));
        }
    }

    @Override
    protected Message getMessageByContent(String content) {
        Bundle data = new Bundle();
        data.putString("handler_data", content);      
        data.putString("handler_city", "");
        data.putString("handler_channel", mChannel);
        data.putInt("flag", mFlag);
        Message msg = new Message();
        msg.setData(data);
        return msg;
    }
}
