/*
 * Sends a user's feedback text to the submit endpoint with the device id, OS release, app version
 * and app name, then tells a FeedbackListener it is done. Callers can cancel through setStop.
 * run() checks the flag just before executing the POST and again in finally, and calls the
 * listener only if no stop has been requested. The response is not read and every exception is
 * swallowed, so the listener cannot tell success from failure.
 */
package com.draratia.android.news.thread;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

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

/**
 * this class is used to send feedback to the server
 * 
 */
public class FeedbackThread extends Thread {
    private final Context mContext;

    private final String content;

    private final FeedbackListener listener;

    /**
     * Written by setStop on another thread and read by run(); volatile makes the write visible
     * without locking.
     */
    private volatile boolean stop = false;

    public static final String FEEDBACK_URL = "http://api.newsapp.example/feedback/1/submit";

    public FeedbackThread(Context context, FeedbackListener listener, String content) {
        mContext = context;
        this.listener = listener;
        this.content = content;
    }

    /**
     * Synchronized on write only; stop is volatile, so run() sees a stop request at its next
     * check.
     */
    public synchronized void setStop() {
        stop = true;
    }
    
    @Override
    public void run() {
        DefaultHttpClient mHttpClient = null;
        try {
            final HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, 6000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 6000);
            HttpClientParams.setRedirecting(httpParams, false);

            mHttpClient = new DefaultHttpClient(
                    httpParams);

            final HttpPost mPost = new HttpPost(FEEDBACK_URL);
            final List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            // The TelephonyManager device id is sent as uuid, so the Context has to be able to
            // supply the telephony service.
            nvps.add(new BasicNameValuePair("uuid",
                    ((TelephonyManager) mContext
                            .getSystemService(Context.TELEPHONY_SERVICE))
                            .getDeviceId()));
            // Fixed fields describe the report: type 1, the OS release in user_agent and the app
            // version in referer.
            nvps.add(new BasicNameValuePair("type", "1"));
            nvps.add(new BasicNameValuePair("user_agent", "andriod "
                    + Build.VERSION.RELEASE));
            nvps.add(new BasicNameValuePair("referer", "News "
                    + News.getVersionName(mContext)));
            nvps.add(new BasicNameValuePair("subject", mContext.getString(R.string.app_name)));
            nvps.add(new BasicNameValuePair("question", content));
            mPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));

            // Last cancellation point before the network call. Returning here still runs finally,
            // which shuts the client down and skips the listener because stop is true.
            if (stop) {
                return;
            }

            // Once the request starts, setStop cannot abort it; it only suppresses the callback.
            final HttpResponse response = mHttpClient.execute(mPost);

            // The status code is read but not used, so any response counts as finished.
            response.getStatusLine().getStatusCode();

        } catch (Exception e) {
            
        } finally {            
            if (mHttpClient != null) {
                mHttpClient.getConnectionManager().shutdown();
            }
            // A stop requested at any time before this check, even after the response arrived,
            // means finishFeedback is not called.
            if (!stop) {
                listener.finishFeedback();
            }
        }
    }

    /**
     * Completion callback; it runs on this worker thread, not on the thread that started it.
     */
    public interface FeedbackListener {
        void finishFeedback();
    }
}
