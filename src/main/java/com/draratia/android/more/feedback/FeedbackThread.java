/*
 * Submits user feedback text in the background: run builds form parameters from the device ID, OS
 * release, model, app name and version, and posts them to FEEDBACK_URL. It then reports to a
 * FeedbackListener, rather than a Handler, whether the JSON reply's "message" was "success".
 * setStop may be called from another thread to skip the post, if it has not yet started, and to
 * suppress the listener callback.
 */
package com.draratia.android.more.feedback;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.thread.AbstractThread;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackThread extends AbstractThread {
	public static final String FEEDBACK_URL = "http://api.listings.example/feedback/1/submit";

	private final FeedbackListener listener;

	/**
	 * volatile so that a setStop call from another thread is seen by run without locking.
	 */
	private volatile boolean stop = false;
	private final String content;

	public FeedbackThread(AppContext appContext,
			FeedbackListener callback, String content) {
		// No handler: the result goes to the listener.
		super(appContext, null);

		this.listener = callback;
		this.content = content;
	}

	public synchronized void setStop() {
		this.stop = true;
	}

	@Override
	public void run() {
		super.setUrl(FEEDBACK_URL);
		// Stays false unless isSuccessful returns true, so any exception reports failure.
		boolean ok = false;

		try {
			//组成发帖参数
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			//uuid: IMEI
			TelephonyManager tm = (TelephonyManager) mAppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String strImei = tm.getDeviceId();
			params.add(new BasicNameValuePair("uuid", strImei));//IMEI
			//type: 1 -- feedback
			params.add(new BasicNameValuePair("type", "1"));//1 -- feedback
			//user_agent: android 版本
			params.add(new BasicNameValuePair("user_agent", "andriod "+android.os.Build.VERSION.RELEASE));//android 版本
			//referer:  应用标识（软件名和 verion)
			params.add(new BasicNameValuePair("referer", mAppContext.getAppName()+" "+mAppContext.getVersion()));
			params.add(new BasicNameValuePair("subject", mAppContext.getStringAppName()));//帖子主题
			params.add(new BasicNameValuePair("question", content));//帖子内容
			//param: {model:"android 电话型号", phoneversion:"仪表里的os版本", deviceid:"IMEI"}
			params.add(new BasicNameValuePair("param", "{model:\""+android.os.Build.MODEL+"\",phoneversion:\""+android.os.Build.VERSION.RELEASE+"\",deviceid:\""+strImei+"\",softversion:\""+mAppContext.getVersion()+"\"}"));
			
			// This is the last check before the network call; a stop set after this point still
			// lets the post go out but blocks the callback in finally.
			if (stop) return;

			String response = executePost(params);

			// 检查请求是否成功
			ok = isSuccessful(response);

		} catch (Exception e) {

		} finally {
			// The listener is told of the result on success, failure and exception alike, unless
			// setStop was called.
			if (!stop) {
				listener.finishFeedback(ok);
			}
		}

	}

	@Override
	protected Message getMessageByContent(String content) {

		// No Message is built because results go to the listener.
		return null;
	}

	@Override
	protected boolean isSuccessful(String content) throws JSONException {

		// A null response gives false; a missing "message" key throws, which run swallows, leaving
		// ok false.
		return content != null && "success".equals(new JSONObject(content).getString("message"));
	}

	public interface FeedbackListener {
		void finishFeedback(boolean success);
	}
}
