/*
 * Loads the detail image for one id. It reads a cached copy named "<id>_detail.png" through
 * GraphManager when one is present, and otherwise downloads the image, decodes it and caches it
 * under that name. The finally block always posts one message with what 0 and the bitmap as obj.
 */
package com.draratia.android.news.thread;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.news.GraphManager;

/**
 * 加载详情图片的线程
 *
 */
public class LoaderDetailImageThread extends Thread{
	
	private String mUrl;
	private Handler mHandler;
	private long mId;
	private final GraphManager mGraphManager = new GraphManager();
	
	/**
	 * 初始化
	 * @param id 图片id
	 * @param url 图片url
	 * @param handler handler，回到UI线程
	 */
	public LoaderDetailImageThread(long id, String url, Handler handler) {
		mUrl = url;
		mHandler = handler;
		mId = id;
	}

	@Override
	public void run() {
		Bitmap bitmap = null;
		try {
			if (mGraphManager.getSinglePic(mId + "_detail.png") != null) {
				bitmap = mGraphManager.getSinglePic(mId + "_detail.png");
			}else{
				byte[] data = NetworkUtils.downLoadImage(mUrl);
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length); 
				mGraphManager.saveSinglePic(bitmap, mId + "_detail.png");
			}
		} catch (Exception e) {
		} finally{
			// Any failure leaves bitmap null, so the handler receives null as obj rather than no
			// message.
			Message message = mHandler.obtainMessage(0, bitmap);
			mHandler.sendMessage(message);
		}
	}
}
