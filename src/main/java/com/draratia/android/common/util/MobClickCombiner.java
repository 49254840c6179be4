/*
 * Reports app events to MobclickAgent and a Google Analytics tracker. Events that carry extra
 * values are queued in a private SharedPreferences file and sent as HTTP GET requests. Each queued
 * event is stored under its creation time in seconds. requestDelaySend takes one entry, sends it
 * on a new thread and, after a 200 response, deletes it and calls itself for the next, so the
 * sSending flag allows at most one send at a time. setAppName starts the tracker, remembers the
 * app name and version and restarts the queue; both names are read back from default preferences
 * when unset in memory.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MobClickCombiner {
    private final static String KEY_APP_NAME = "appName";
    private final static String KEY_APP_VERSION_NAME = "appVersionName";
    private final static String QUEUE_NAME = "calleventqueue";
    private final static String CALL_URL = "http://api.stats-host.example/__utm.gif";
    private final static int TIMEOUT = 30000;
    /**
     * Filled lazily by getTracker, or by setAppName, which also starts it.
     */
    private static GoogleAnalyticsTracker tracker = null;

    private static String appName = null;
    private static String appVersionName = null;
    /**
     * True while a queued event is being sent; volatile because the worker thread clears it
     * outside the synchronized requestDelaySend.
     */
    private static volatile boolean sSending = false;
    
    private static GoogleAnalyticsTracker getTracker(){
        if (tracker == null){
            tracker = GoogleAnalyticsTracker.getInstance();
        }
        return tracker;
    }
    
    /**
     * Prefers the in-memory name set by setAppName; if that is empty it falls back to the name
     * saved in default preferences, or "" when none was saved.
     */
    public static String getAppName(Context context){
        return StringUtils.isEmpty(appName)?PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_APP_NAME, ""):appName;
    }
    
    public static String getAppVersionName(Context context){
        return StringUtils.isEmpty(appVersionName)?PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_APP_VERSION_NAME, ""):appVersionName;
    }

    public static void setAppName(String aAppName, String aAppVersionName, Context context) {

        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start("YOUR_GA_TRACKING_ID",  context);
        tracker.dispatch();
        
        appName = aAppName;
        appVersionName = aAppVersionName;
        
        // Saved names serve getAppName and getAppVersionName when the in-memory fields are empty.
        // Each is written only when nothing is saved yet, so the first non-empty value stays
        // stored even if later calls pass another.
        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(context);
        
        String defaultAppVersionName = prefer.getString(KEY_APP_VERSION_NAME, "");
        if (!StringUtils.isEmpty(appVersionName)
                && StringUtils.isEmpty(defaultAppVersionName)) {// store the current version
                                                                  // if none is saved yet
            prefer.edit().putString(KEY_APP_VERSION_NAME, appVersionName)
                    .commit();
        }

        String defaultAppName = prefer.getString(KEY_APP_NAME, "");
        if (!StringUtils.isEmpty(appName)
                && StringUtils.isEmpty(defaultAppName)) {// store the current app name
                                                           // if none is saved yet
            prefer.edit().putString(KEY_APP_NAME, appName).commit();
        }
        
        // Restarts sending of events still in the queue, such as one whose earlier send failed.
        requestDelaySend(context);
    }

    /**
     * Pairs are joined as key=value with "&", each URL-encoded as UTF-8, in map iteration order.
     */
    private static void addQueueEvent(Context mContext, Map<String, String> values) {

        // For event=play and label "a b" this gives event=play&label=a+b; a null value becomes the
        // text null through String.valueOf.
        StringBuffer buffer = new StringBuffer();
        if (values != null && !values.isEmpty()) {
            for (Iterator<String> iter = values.keySet().iterator(); iter
                    .hasNext();) {
                String key = iter.next();

                String value = values.get(key);

                if (buffer.length() > 0) {
                    buffer.append("&");
                }
                try {
                    buffer.append(URLEncoder.encode(key, "UTF-8") + "="
                            + URLEncoder.encode(String.valueOf(value), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
        }

        // An empty map stores nothing, but the queue is still kicked below. Keys are whole
        // seconds, so two events queued in the same second share a key and the later value
        // replaces the earlier.
        if (buffer.length() > 0) {
            SharedPreferences preferences = mContext.getSharedPreferences(
                    QUEUE_NAME, Context.MODE_PRIVATE);
            preferences.edit()
                    .putString((System.currentTimeMillis() / 1000L) + "",
                            buffer.toString()).commit();
        }
        requestDelaySend(mContext);
    }

    /**
     * Synchronized so concurrent callers cannot both see sSending false and start two sends.
     */
    private static synchronized void requestDelaySend(final Context mContext) {

        final SharedPreferences preferences = mContext.getSharedPreferences(
                QUEUE_NAME, Context.MODE_PRIVATE);
        Map<String, ?> events = preferences.getAll();

        // An empty queue ends the send chain; a send in flight goes on with the queue itself.
        if (events == null || events.isEmpty() || sSending) {
            return;
        }
        // Only the first entry the map yields is sent; the loop leaves through break after
        // starting its thread, and later entries wait for the success chain.
        for (Iterator<String> iter = events.keySet().iterator(); iter.hasNext();) {
            final String time = iter.next();
            final String valueStr = (String) events.get(time);

            Thread thread = new Thread() {
                @Override
                public void run() {
                    HttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setSoTimeout(params, TIMEOUT);
                    HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
                    HttpClientParams.setRedirecting(params, false);
                    DefaultHttpClient mHttpClient = new DefaultHttpClient(
                            params);

                    DefaultCookieStore store = DefaultCookieStore
                            .getSingleStore(mContext,
                                    getAppVersionName(mContext), getAppName(mContext));
                    mHttpClient.setCookieStore(store);

                    // Rebuilds the request from the stored pair string; for example, key 1234
                    // holding event=play gives CALL_URL?timestamp=1234&event=play.
                    String url = CALL_URL + "?timestamp=" + time + "&"
                            + valueStr;

                    HttpGet get = new HttpGet(url);

                    boolean success = false;

                    try {
                        HttpResponse response = mHttpClient.execute(get);
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        	success = true;
                        }
                    } catch (ClientProtocolException e) {
                    } catch (IOException e) {
                    }finally{
                    	mHttpClient.getConnectionManager().shutdown();
                    	// sSending is cleared before the recursive call, otherwise
                    	// requestDelaySend would return at once. On failure the entry stays queued
                    	// and no retry starts until the next setAppName or queued event.
                    	sSending = false;
                    	if (success){
			                preferences.edit().remove(time).commit();
			                requestDelaySend(mContext);// continue with the next queued event
                    	}
                    }
                }
            };
            // Set while still holding the lock, so another caller cannot start a second send
            // before this worker finishes.
            sSending = true;
            thread.start();
            break;
        }
    }

    public static void onError(Context context) {
        MobclickAgent.onError(context);
    }

    /**
     * Tracker errors are swallowed so MobclickAgent still gets the event; the page path is
     * /android/<appName>/<eventName>, for example /android/Foo/play.
     */
    public static void onEvent(Context context, String eventName) {

        try {
            getTracker().trackPageView(
                    "/android/" + getAppName(context) + "/" + eventName);
        } catch (Exception e) {
        }

        MobclickAgent.onEvent(context, eventName);
    }

    public static void onEvent(Context mContext, String eventName,
            String labelName) {

        try {
            // The label adds one more path segment, for example /android/Foo/play/menu.
            getTracker().trackPageView(
                    "/android/" + getAppName(mContext) + "/" + eventName + "/"
                            + labelName);
        } catch (Exception e) {
        }

        MobclickAgent.onEvent(mContext, eventName, labelName);
    }

    public static void onEvent(Context mContext, String eventName,
            String labelName, Map<String, String> values) {

        // This overload skips the tracker and sends the values through the HTTP queue instead.
        MobclickAgent.onEvent(mContext, eventName, labelName);

        Map<String, String> map = new HashMap<String, String>();

        if (values != null) {
            map.putAll(values);
        }

        // event and label are put after the caller's values, so they replace any entries with
        // those keys.
        map.put("event", eventName);
        map.put("label", labelName);

        addQueueEvent(mContext, map);
    }

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }
    
    public static void onStop(){
        getTracker().stop();
    }
}
