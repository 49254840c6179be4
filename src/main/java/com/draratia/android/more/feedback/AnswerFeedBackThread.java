/*
 * Fetches the feedback answer list for a device uuid: run posts the uuid and app name to a fixed
 * endpoint and checks that the JSON reply's "message" field is "success". On success the raw reply
 * goes to the Handler in a Bundle under "data". Any other reply sends WHAT_OTHER_ERROR, and any
 * exception, including malformed JSON, sends WHAT_ERROR.
 */
package com.draratia.android.more.feedback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.thread.AbstractThread;
import com.draratia.android.common.thread.ThreadConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AnswerFeedBackThread extends AbstractThread {
	
	private final String URL="http://api.listings.example/feedback/1/list/";
	
	/**
	 * Kept alongside the copy passed to the superclass; every result of run is sent through this
	 * field.
	 */
	private Handler handler;
	private String uuid;
	
	public AnswerFeedBackThread(AppContext appContext, Handler handler,
			String uuid) {
		super(appContext, handler);
		this.handler=handler;
		this.uuid = uuid;
	}

	@Override
	public void run() {
		super.setUrl(URL);
		
		try {
			//组成发帖参数
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			
			params.add(new BasicNameValuePair("uuid", uuid));
			params.add(new BasicNameValuePair("app_name", mAppContext.getStringAppName()));

			String content = executePost(params);
			
			if (isSuccessful(content)) {
				handler.sendMessage(getMessageByContent(content));

			} else {
				handler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);// 数据是空则发回数据抓取失败的消息

			}

		} catch (Exception e) {
			handler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);

		}
		
	}

	@Override
	protected Message getMessageByContent(String content) {
		Bundle data = new Bundle();
	    data.putString("data",content);
		Message msg = new Message();
		msg.setData(data);
		return msg;
	}

	@Override
	protected boolean isSuccessful(String content) throws JSONException {
		// A null reply counts as failure. A reply lacking "message" makes getString throw a
		// JSONException, which run turns into WHAT_ERROR.
		if(content!=null){
			JSONObject object=new JSONObject(content);
			String message=object.getString("message");
			if ("success".equals(message)) {
				return true;
			}
		}
		return false;
	}
}
