/*
 * Posts a uuid and the app's name to the feedback list endpoint on a background thread and
 * forwards the raw response to a Handler. The body is sent under "data" in a new Message whatever
 * the HTTP status. Any exception instead sends an empty message with what News.HANDLER_ERROR. The
 * client uses 6000 ms timeouts and no redirects, and no cookie store is attached.
 */
package com.draratia.android.news.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.news.News;
import com.draratia.android.news.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AnswerFeedBackThread extends Thread {
       
    private Context mContext;
    private Handler handler;
    private String uuid;

    private final String URL = "http://api.newsapp.example/feedback/1/list/";
    /**
     * In milliseconds, for both the connection and the socket timeouts.
     */
    private final int TIMEOUT = 6000;
    
    public AnswerFeedBackThread(Context context, Handler handler, String uuid) {
        this.mContext = context;
        this.handler = handler;
        this.uuid = uuid;
    }

    public void run() {
        HttpResponse response;
        String content = null;
        try {
            List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            nvps.add(new BasicNameValuePair("uuid", uuid));
            // app_name is the localized app_name string resource, read through the Context passed
            // in.
            nvps.add(new BasicNameValuePair("app_name", mContext.getString(R.string.app_name)));
            
            HttpPost httpPost = new HttpPost(URL);
            
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpClientParams.setRedirecting(httpParams, false);
            
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            
            response = httpClient.execute(httpPost);
            // Any status reaches this line, so the handler receives whatever body the server
            // returned.
            content = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            Bundle data = new Bundle();
            data.putString("data", content);
            
            Message msg = new Message();
            msg.setData(data);
            handler.sendMessage(msg);
            
        } catch (Exception e) {
            // Exceptions from building, sending or reading the request all end here.
            handler.sendEmptyMessage(News.HANDLER_ERROR);
        } 
    }
    
}
