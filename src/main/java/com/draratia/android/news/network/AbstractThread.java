/*
 * Base for worker threads that fetch a URL over HTTP and hand the result to a ThreadHandler. A
 * subclass stores its URL with setUrl, then in run() calls executeGet or executePost, checks the
 * body with successMessage and wraps it with getMessageByContent before sending it. Each request
 * builds a new DefaultHttpClient with 6000 ms connect and read timeouts and redirects disabled. It
 * uses the cookie store that DefaultCookieStore.getSingleStore returns for the app context,
 * version name and "news". A null body means there was no URL or the status was not 200.
 */
package com.draratia.android.news.network;

import android.os.Bundle;
import android.os.Message;

import com.draratia.android.common.util.DefaultCookieStore;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.news.News;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractThread extends Thread {

    /**
     * Receives the messages built in the subclasses' run(); it is set once in the constructor.
     */
    protected final ThreadHandler handler;

    /**
     * In milliseconds; used both as the connection timeout and as the socket read timeout.
     */
    private final int TIMEOUT = 6000;
    
    /**
     * Read by executeGet and executePost and null until a subclass calls setUrl, so that call has
     * to come first, as every run() here does.
     */
    private String url = null;
    
    public AbstractThread(ThreadHandler mHandler) {
        handler = mHandler;
    }

    protected void setUrl(String mUrl) {
        this.url = mUrl;
    }
    
    protected String getUrl() {
        return this.url;
    }
    
    /**
     * Sends nvps form-encoded in UTF-8 as the POST body. The body is read only on status 200,
     * using the charset the response declares. Any other status, including a 3xx because redirects
     * are not followed, gives null. Network errors propagate to the caller.
     */
    protected String executePost(List<BasicNameValuePair> nvps) throws ClientProtocolException, IOException  {
        HttpResponse response = null;
        String content = null;
        // With no URL no request is made and null is returned.
        if (!StringUtils.isEmpty(getUrl())) {
            HttpPost httpPost = new HttpPost(getUrl());
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
            
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpClientParams.setRedirecting(httpParams, false);
            
            DefaultHttpClient client = new DefaultHttpClient(httpParams);
            DefaultCookieStore store = DefaultCookieStore.getSingleStore(News
                    .getAppContext(),
                    News.getVersionName(News.getAppContext()), "news");
            client.setCookieStore(store);
            
            response = client.execute(httpPost);
            if (response.getStatusLine().getStatusCode() == 200) {
                content = EntityUtils.toString(response.getEntity());
            }
        }
    
        return content;
    }

    /**
     * Same client setup as executePost, but issues a GET and decodes a 200 body as UTF-8 when the
     * response names no charset. Any other status gives null, and IO errors propagate.
     */
    protected String executeGet() throws ClientProtocolException, IOException  {

        HttpResponse response = null;
        String content = null;
        if (!StringUtils.isEmpty(getUrl())) {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpClientParams.setRedirecting(httpParams, false);
            DefaultHttpClient mHttpClient = new DefaultHttpClient(httpParams);
            DefaultCookieStore store = DefaultCookieStore.getSingleStore(News
                    .getAppContext(),
                    News.getVersionName(News.getAppContext()), "news");
            mHttpClient.setCookieStore(store);

            HttpGet mHttpGet = new HttpGet(getUrl());
            response = mHttpClient.execute(mHttpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                content = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
            }
        }    
        return content;
    }
    
    /**
     * True only when the body is a JSON object whose "message" is exactly "success":
     * {"message":"success"} gives true, {"message":"fail"} false. Null gives false. A body that is
     * not JSON, or that lacks "message", throws JSONException, which the run() methods catch.
     */
    protected boolean successMessage(String content) throws JSONException {
        if (content == null) {
            return false;
        }
        JSONObject result;
    
        result = new JSONObject(content);
        String message = result.getString("message");
        if ("success".equals(message)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Puts content, possibly null, under "handler_data"; the message keeps the default what of 0.
     */
    protected Message getMessageByContent(String content) {
        Bundle data = new Bundle();
        data.putString("handler_data", content);      
        Message msg = new Message();
        msg.setData(data);
        return msg;
    }
}
