/*
 * Fetches a list of other apps for promotion: the constructor fills the current app name into the
 * URL template, and run issues a GET. A JSON reply whose "message" is "success" is sent to the
 * Handler as a Bundle under "data". Other replies send WHAT_OTHER_ERROR, and exceptions, including
 * bad JSON, send WHAT_ERROR.
 */
package com.draratia.android.more.promotion;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.thread.AbstractThread;
import com.draratia.android.common.thread.ThreadConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMoreAppThread extends AbstractThread {

	String url = "http://api.listings.example/service/1/more_apps?current=%s&platform=0";
	private final String mUrl;

	public GetMoreAppThread(AppContext appContext, Handler handler) {
		super(appContext, handler);
		// The %s placeholder takes the app name, so a name "Foo" gives current=Foo&platform=0,
		// inserted without URL encoding.
		mUrl = String.format(url, appContext.getAppName());
	}

	@Override
	public void run() {

		Log.e("in thread", "t");
		super.setUrl(mUrl);

		try {
			String content = super.executeGet();
			// 检查请求是否成功
			if (isSuccessful(content)) {
				mHandler.sendMessage(getMessageByContent(content));
			} else {
				mHandler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);// 数据是空则发回数据抓取失败的消息
			}

		} catch (Exception e) {
			mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);

		}

	}

	@Override
	protected Message getMessageByContent(String content) {
		// 把string转成Message参数传递进来
		Bundle bundle = new Bundle();
		bundle.putString("data", content);
		Message message = new Message();
		message.setData(bundle);
		return message;
	}

	@Override
	protected boolean isSuccessful(String content) throws JSONException {
		// A null reply counts as failure.
		if (content != null) {
			JSONObject data = new JSONObject(content);
			String message = data.getString("message");
			if ("success".equals(message)) {
				return true;
			}
		}
		return false;
	}
}
