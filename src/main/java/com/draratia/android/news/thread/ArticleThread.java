/*
 * Fetches recent items for a city, paged by offset and count, and posts the UTF-8 body to a
 * Handler together with the city that was asked for. The URL is built once in the constructor.
 * run() performs a GET with 20000 ms timeouts, no redirects and the DefaultCookieStore store, and
 * in finally shuts down the connection manager of any client it created. Success sends a message
 * with "data" and "city"; any exception sends an empty News.HANDLER_ERROR message.
 */
package com.draratia.android.news.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.util.DefaultCookieStore;
import com.draratia.android.news.News;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ArticleThread extends Thread {
    
    private final Handler mHandler;
    
    private String mCity;
    
    /**
     * Filled in order: the URL-encoded city, then offset and count as integers.
     */
    private static final String API_URL = "http://api.newsapp.example/diary/2/recent?"
            + "city=%s&offset=%d&count=%d";
    
    private final String mURL;

    private Context mContext;

    public ArticleThread(Handler handler, String city, int offset, int count, Context context) {
        
        // offset and count are autoboxed into the array so String.format can consume them with %d.
        Object[] params = new Object[] {city, offset, count};
        try {
            // Encodes the city for the query string, so "New York" becomes "New+York". If UTF-8
            // were unsupported, the raw city would stay in params[0].
            params[0] = URLEncoder.encode(city, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // The unencoded name is kept so the handler gets back the city as it was passed in, not
        // the encoded form.
        this.mCity = city;
        mHandler = handler;
        mURL = String.format(API_URL, params);
        
        mContext = context;
    }
    
    public void run() {
        
        HttpParams httpParams;
        HttpGet mHttpGet;
        DefaultHttpClient mHttpClient = null;
        HttpResponse response;
        String content;
        try {
            httpParams = new BasicHttpParams();
            
            // 20000 ms, longer than the 6000 ms used by AbstractThread requests.
            HttpConnectionParams.setSoTimeout(httpParams, 20000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
            
            HttpClientParams.setRedirecting(httpParams, false);
            
            mHttpClient = new DefaultHttpClient(httpParams);
            
            DefaultCookieStore store = DefaultCookieStore
                    .getSingleStore(mContext, News.getVersionName(mContext),
                            "news");
            mHttpClient.setCookieStore(store);
            
            mHttpGet = new HttpGet(mURL);
            response = mHttpClient.execute(mHttpGet);
            // The status code is not inspected, so any returned body is forwarded.
            content = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            
            Bundle data = new Bundle();
            data.putString("data", content);
            data.putString("city", mCity);
            
            Message msg = new Message();
            msg.setData(data);
            mHandler.sendMessage(msg);
            
        } catch (Exception e) {
            mHandler.sendEmptyMessage(News.HANDLER_ERROR);
        } finally {
            // The client is null only if building the params or the client threw. Otherwise its
            // connections are released whether or not the request succeeded.
            if (mHttpClient != null) {
                mHttpClient.getConnectionManager().shutdown();
            }
        }
    }
}
