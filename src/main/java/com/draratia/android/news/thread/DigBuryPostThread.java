/*
 * Posts a user action on an item, together with uuid, app name and item id, and forwards the
 * server's response to a Handler. The action is one of the ACTION_ constants: digg, bury or
 * favorate. The body goes under "data" in a new Message whatever the status, and an exception
 * sends an empty ThreadConstants.WHAT_OTHER_ERROR message. The finally block shuts down the
 * client's connections if the client was created and quits the Looper prepared at the start of
 * run(). The Context argument is accepted but not stored.
 */
package com.draratia.android.news.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;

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

public class DigBuryPostThread extends Thread {

    private String uuid;
    private String item_id;
    private String action;
    private String mAppName;

    private Handler handler;

    /**
     * Every action is posted to this one endpoint; only the action field tells them apart.
     */
    private final String URL = "http://api.newsapp.example/service/1/item_action/";
    private final int TIMEOUT = 6000;

    /**
     * Values for the action parameter; callers pass one of them to the constructor.
     */
    public static String ACTION_DIG = "digg";
    public static String ACTION_BURY = "bury";
    public static String ACTION_FAVOR = "favorate";

    public DigBuryPostThread(Context context, Handler handler, String uuid, String item_id,
            String action, String appName) {
        this.handler = handler;
        this.uuid = uuid;
        this.item_id = item_id;
        this.action = action;
        this.mAppName = appName;
    }

    public void run() {
        // Prepares a Looper for this thread, balanced by the quit in finally.
        Looper.prepare();
        HttpResponse response;
        String content = null;
        DefaultHttpClient httpClient = null;
        try {
            List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            nvps.add(new BasicNameValuePair("uuid", uuid));
            nvps.add(new BasicNameValuePair("app_name", mAppName));
            nvps.add(new BasicNameValuePair("item_id", item_id));
            // Fields are encoded in list order, giving a body such as
            // uuid=...&app_name=...&item_id=...&action=digg.
            nvps.add(new BasicNameValuePair("action", action));

            HttpPost httpPost = new HttpPost(URL);

            httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
            HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
            HttpClientParams.setRedirecting(httpParams, false);

            httpClient = new DefaultHttpClient(
                    httpParams);

            response = httpClient.execute(httpPost);
            // The status is not checked, so any response body, including an error page, is
            // delivered as data.
            content = EntityUtils.toString(response.getEntity(),
                    HTTP.UTF_8);
            Bundle data = new Bundle();
            data.putString("data", content);
            Message msg = new Message();
            msg.setData(data);
            handler.sendMessage(msg);
        } catch (Exception e) {
            // Failures are sent as what 3, as AbstractThread subclasses send them.
            handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
        } finally {
            if (httpClient != null) {
                // Releases connections whether the post succeeded or threw.
                httpClient.getConnectionManager().shutdown();
            }
            Looper.myLooper().quit();
        }
    }

}
